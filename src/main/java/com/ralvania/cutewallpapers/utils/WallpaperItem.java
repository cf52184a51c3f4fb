package com.ralvania.cutewallpapers.utils;

import java.io.Serializable;

/**
 * One wallpaper of the server's list: the photo's file name, which is also its local name, and the
 * addresses of the photo and of its thumbnail.
 */
public class WallpaperItem implements Serializable {
    private final String fileName;
    private final String url;
    private final String thumbUrl;
    /** Set by the screen that shows the image once it has loaded, so it does not travel in an intent. */
    private transient boolean loaded;

    public WallpaperItem(String fileName, String url, String thumbUrl) {
        this.fileName = fileName;
        this.url = url;
        this.thumbUrl = thumbUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
