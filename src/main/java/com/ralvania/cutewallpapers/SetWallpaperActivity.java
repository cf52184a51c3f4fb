/*
 * Shows a locally stored wallpaper file in a crop view and applies the cropped bitmap as the
 * wallpaper when the set button is pressed. The image comes from the WallpaperItem passed as
 * "selectedImage", whose file name is resolved in the app's internal storage. applyWallpaper hands
 * the bitmap to WallpaperFileHelper, reports success or failure to the caller through the activity
 * result, and then finishes. Permission results go back through applyWallpaper, and activity
 * results can close the screen with RESULT_OK.
 */
package com.ralvania.cutewallpapers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvania.aquariumwallpapers.R;
import com.ralvania.cutewallpapers.utils.WallpaperFileHelper;
import com.ralvania.cutewallpapers.utils.WallpaperItem;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

public class SetWallpaperActivity extends AppCompatActivity 
{

    private CropImageView cropView;
    private WallpaperFileHelper wallpaperSetter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature has to be requested before setContentView adds content to the
        // window, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_wallpaper);

        Intent i = getIntent();
        WallpaperItem p = (WallpaperItem) i.getSerializableExtra("selectedImage");

        if(p != null)
        {
            String imgPath = p.getFileName(); //Use filename as local name
            File localFile = getBaseContext().getFileStreamPath(imgPath); //Get local filepath

            cropView = findViewById(R.id.cropImageView);
            // The image is decoded off the main thread. getCroppedImage is only called later, at
            // click time, so it reads whatever crop the user has set by then.
            cropView.setImageUriAsync(Uri.fromFile(localFile));

            wallpaperSetter = new WallpaperFileHelper(getApplicationContext());
            findViewById(R.id.setButton).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    applyWallpaper(cropView.getCroppedImage());
                }
            });
        }
        else
        {
            // finish() does not return from onCreate, so the toolbar setup below still runs before
            // the activity closes.
            Toast.makeText(getApplicationContext(), getString(R.string.no_image_error), Toast.LENGTH_SHORT).show();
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
        finish();
        return true;
    }

    public void applyWallpaper(Bitmap wallpaper)
    {
        // The result is RESULT_OK only when the helper reports that the wallpaper was set. In
        // either case an empty intent is returned and the screen closes.
        boolean wallpaperSet = wallpaperSetter.setWallpaper(wallpaper);

        Intent returnIntent = new Intent();
        if(wallpaperSet)
            setResult(RESULT_OK,returnIntent);
        else
            setResult(RESULT_CANCELED,returnIntent);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
    {
        // Only a RESULT_OK for request code 0 is handled: it passes RESULT_OK up, shows the
        // confirmation toast and closes. Any other result leaves this screen open.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, new Intent());
                Toast.makeText(this, getString(R.string.toast_wallpaper_set), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // For request code 1, a grant retries applying the current crop. A denial, or an empty
        // result array as when the request is interrupted, only shows the permission toast.
        if (requestCode == 1)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                applyWallpaper(cropView.getCroppedImage());
            else //User denied the permission.
                Toast.makeText(this,getString(R.string.external_storage_permission),Toast.LENGTH_SHORT).show();

        }
    }

}
