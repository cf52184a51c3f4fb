/*
 * Shows the selected wallpaper's locally stored file in a pinch-zoom view, with the same toolbar
 * styling and Up handling as SetWallpaperActivity. The file is found from the file name of the
 * "selectedImage" WallpaperItem in the app's internal storage. Without an item, it shows a toast
 * and closes.
 */
package com.ralvania.cutewallpapers;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.jsibbold.zoomage.ZoomageView;
import com.ralvania.aquariumwallpapers.R;
import com.ralvania.cutewallpapers.utils.WallpaperItem;

import java.io.File;

public class ZoomActivity extends AppCompatActivity
{
    private static final String TAG = "ZoomActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // This must come before setContentView, because window features can't be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zoom);

        Intent i = getIntent();
        WallpaperItem p = (WallpaperItem) i.getSerializableExtra("selectedImage");

        if(p != null)
        {
            String imgPath = p.getFileName(); //Use filename as local name
            File localFile = getBaseContext().getFileStreamPath(imgPath); //Get local filepath

            ZoomageView zoomageView = findViewById(R.id.myZoomageView);
            // ImageView's setImageURI decodes the file right away on the main thread, unlike the
            // asynchronous crop-view load in SetWallpaperActivity.
            zoomageView.setImageURI(Uri.fromFile(localFile));
        }
        else
        {
            Toast.makeText(getApplicationContext(), getString(R.string.no_image_error), Toast.LENGTH_SHORT).show();
            // finish() doesn't stop onCreate, so the toolbar setup below still runs.
            finish();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/font.ttf");
        toolbarTitle.setTypeface(font);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.action_bar)));
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up closes this screen and returns to whichever activity started it, rather than building
        // a parent activity.
        finish();
        return true;
    }
}
