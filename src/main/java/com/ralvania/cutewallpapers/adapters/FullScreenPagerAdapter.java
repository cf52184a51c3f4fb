/*
 * Gives the viewer's ViewPager one full-size ImageView per wallpaper in the list it was handed.
 * Each page is created empty and passed straight to the activity's loadImage with its position, so
 * the adapter never touches the image data itself. The pager tracks pages by the object
 * instantiateItem returns, which is the ImageView, so destroyItem can remove that same view.
 */
package com.ralvania.cutewallpapers.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvania.cutewallpapers.FullScreenViewActivity;
import com.ralvania.cutewallpapers.utils.WallpaperItem;

import java.util.ArrayList;

/** The viewer's pages: an image per wallpaper, which the activity downloads and shows. */
public class FullScreenPagerAdapter extends PagerAdapter {
    private final FullScreenViewActivity activity;
    private final ArrayList<WallpaperItem> images;

    public FullScreenPagerAdapter(FullScreenViewActivity activity, ArrayList<WallpaperItem> images) {
        this.activity = activity;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the ImageView itself, so an identity check matches a view to its
        // page.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The activity fills the page, since it holds the downloads for each position.
        activity.loadImage(imageView, position);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
