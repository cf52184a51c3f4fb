/*
 * scheduleCheck registers a periodic request under TAG. The JobManager later builds this job
 * through the creator registered for that tag and calls onRunJob on its own thread. onRunJob
 * counts the entries of the fetched list and swaps the saved count for the new one in a private
 * preferences file. If the count grew, it calls notifyNewWallpapers, which posts one notification
 * that reopens the splash screen. Any exception while fetching or counting ends the run as FAILURE
 * and leaves the saved count unchanged.
 */
package com.ralvania.cutewallpapers.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.ralvania.aquariumwallpapers.R;
import com.ralvania.cutewallpapers.SplashActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * Background check for new wallpapers: fetches the same list as the grid and posts a notification
 * when the server has more photos than the last check saw. The first check only remembers the count.
 */
public class WallpaperCheckJob extends Job {
    public static final String TAG = "wallpaper_check";
    private static final String LAST_COUNT = "last_wallpaper_count";
    private static final String CHANNEL = "new_wallpapers";

    /** Needs the JobManager that the application creates at its start. */
    public static void scheduleCheck() {
        // setUpdateCurrent replaces an already scheduled request with the same tag, so calling
        // this on every start keeps a single periodic check instead of adding one per call.
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.HOURS.toMillis(12))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    @Override
    protected Result onRunJob(Params params) {
        Context context = getContext();
        int count;
        try {
            // Only spaces are percent-encoded, by hand; every other character of the folder name
            // goes into the query as it is.
            String folder = context.getString(R.string.dropbox_folder_name).replaceAll(" ", "%20");
            URL url = new URL("http://wallpapers.example/wallpapers/app/wallpaperslist.php?folder=" + folder);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (InputStream stream = connection.getInputStream()) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token.
                String data = new Scanner(stream).useDelimiter("\\A").next();
                // Entries before the first "~" are split on "|": for "a|b|c~rest" the count is 3.
                // A body without "~" makes indexOf return -1, so substring throws and the catch
                // returns FAILURE.
                count = data.substring(0, data.indexOf("~")).split("\\|").length;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return Result.FAILURE;
        }

        SharedPreferences preferences = context.getSharedPreferences("wallpaper_check", Context.MODE_PRIVATE);
        // -1 means no count has been saved yet. The new count is stored before the comparison, so
        // a drop lowers the baseline, and later growth from that lower count notifies again.
        int lastCount = preferences.getInt(LAST_COUNT, -1);
        preferences.edit().putInt(LAST_COUNT, count).apply();
        if (lastCount >= 0 && count > lastCount) {
            notifyNewWallpapers(context);
        }
        return Result.SUCCESS;
    }

    private void notifyNewWallpapers(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O on; creating one again with the same
            // id keeps a single channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The fixed id 1 makes each notice replace any earlier one still showing, and auto-cancel
        // removes it once it is tapped.
        manager.notify(1, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.all)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.new_wallpapers))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
