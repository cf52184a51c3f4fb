package com.ralvania.cutewallpapers.utils;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.ralvania.aquariumwallpapers.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the app does with a downloaded wallpaper, which lies in its files folder under its file
 * name: share it, copy it to the gallery, or set it as the wallpaper.
 */
public class WallpaperFileHelper {
    private final Context context;

    public WallpaperFileHelper(Context context) {
        this.context = context;
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Sends the image through the app's FileProvider, so the receiving app may read it. */
    public void shareImage(Activity activity, File image) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", image);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_share)));
    }

    /** Copies the downloaded image into the app's folder under the public Pictures folder. */
    public File exportToGallery(String fileName) throws IOException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }

        File copy = new File(folder, fileName);
        try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName));
             OutputStream out = new FileOutputStream(copy)) {
            ImageDownloader.copy(in, out);
        }
        return copy;
    }

    public boolean setWallpaper(Bitmap wallpaper) {
        try {
            WallpaperManager.getInstance(context).setBitmap(wallpaper);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
