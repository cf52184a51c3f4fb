/*
 * Stand-in for the crop view of the Android Image Cropper library, which no registry here serves.
 * It shows the image and keeps a crop window over it; with no touch handling here the window is the
 * whole image, which is what the real view starts with.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends ImageView {
    private Bitmap bitmap;
    private Rect cropWindow;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Decodes the image on a worker thread, then shows it on the UI thread. */
    public void setImageUriAsync(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap decoded = null;
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    decoded = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // Nothing to show; getCroppedImage answers null.
                }
                final Bitmap loaded = decoded;
                post(new Runnable() {
                    @Override
                    public void run() {
                        bitmap = loaded;
                        cropWindow = loaded == null ? null : new Rect(0, 0, loaded.getWidth(), loaded.getHeight());
                        setImageBitmap(loaded);
                    }
                });
            }
        }).start();
    }

    /** The loaded image cut to the crop window, or null while no image is loaded. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, cropWindow.left, cropWindow.top, cropWindow.width(), cropWindow.height());
    }
}
