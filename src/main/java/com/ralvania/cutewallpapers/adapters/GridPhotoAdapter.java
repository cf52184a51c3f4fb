/*
 * Backs the main grid with square thumbnails that Picasso loads, resized and center-cropped to the
 * column width. Each load reports back to its WallpaperItem: success sets the loaded flag and
 * failure clears it, so the flag records the latest attempt for that item. The test helpers wait
 * on this flag before they tap a cell.
 */
package com.ralvania.cutewallpapers.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralvania.cutewallpapers.utils.WallpaperItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The grid's cells: a square thumbnail per wallpaper. An item counts as loaded, and so opens the
 * viewer, once its thumbnail has shown.
 */
public class GridPhotoAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<WallpaperItem> wallpapers;
    private final int columnWidth;

    public GridPhotoAdapter(Activity activity, List<WallpaperItem> wallpapers, int columnWidth) {
        this.activity = activity;
        this.wallpapers = wallpapers;
        this.columnWidth = columnWidth;
    }

    @Override
    public int getCount() {
        return wallpapers.size();
    }

    @Override
    public Object getItem(int position) {
        return wallpapers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        // A recycled view already has the crop mode and the square layout params, so only a new
        // view needs them.
        if (imageView == null) {
            imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new GridView.LayoutParams(columnWidth, columnWidth));
        }

        final WallpaperItem wallpaper = wallpapers.get(position);
        // Resizing to columnWidth on both sides decodes the thumbnail at cell size; on a recycled
        // view, Picasso replaces the earlier request for that view.
        Picasso.get().load(wallpaper.getThumbUrl()).resize(columnWidth, columnWidth).centerCrop()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        wallpaper.setLoaded(true);
                    }

                    @Override
                    public void onError(Exception e) {
                        // Clearing the flag on error also undoes an earlier success if the same
                        // item is loaded again and fails.
                        wallpaper.setLoaded(false);
                    }
                });
        return imageView;
    }
}
