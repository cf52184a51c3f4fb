/*
 * Shows a splash image, schedules the wallpaper check job, and after two seconds opens
 * MainActivity as the root of a fresh task. If the activity is paused when the delay ends,
 * navigation is deferred through pendingNavigation and performed in onResume. MainActivity
 * therefore never starts while the splash is in the background.
 */
package com.ralvania.cutewallpapers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.ralvania.aquariumwallpapers.R;
import com.ralvania.cutewallpapers.utils.WallpaperCheckJob;
import com.squareup.picasso.Picasso;

public class SplashActivity extends Activity {

    private boolean paused = false;
    private boolean pendingNavigation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        ImageView splashImage = findViewById(R.id.splashImage);
        Picasso.get()
            .load(R.drawable.splash_screen)
            .fit()
            .into(splashImage);

        scheduleNavigation();
        WallpaperCheckJob.scheduleCheck();
    }

    private void scheduleNavigation() {
        // The Handler binds to the main looper because onCreate runs on it, so the runnable can
        // touch the activity directly. The 2000 ms is how long the splash stays up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                try {
                    // Any failure while clearing notifications is swallowed so that navigation
                    // still happens.
                    NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) { //Cancel all app notifications
                        notificationManager.cancelAll();
                    }
                } catch (Exception e) {/* Do nothing */}

                if (!paused) {
                    navigateToMain();
                } else {
                    pendingNavigation = true;
                }
            }
        }, 2000);
    }

    private void navigateToMain() {
        pendingNavigation = false;
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this splash and anything else in the task, so
        // Back from the main screen does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (pendingNavigation) {
            navigateToMain();
        }

    }
}
