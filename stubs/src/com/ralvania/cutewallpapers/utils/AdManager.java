/*
 * Stand-in for the ad network, which is a service no served package provides: it shows no ads and
 * only logs, under the tag "AdManager", each banner and interstitial the app asks for.
 * Each boolean names the screen: true for the main screen, false for the viewer.
 */
package com.ralvania.cutewallpapers.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class AdManager {
    private static final String TAG = "AdManager";

    public static void init(Context context) {
        Log.i(TAG, "init");
    }

    public static void loadBanner(Activity activity, boolean mainScreen) {
        Log.i(TAG, "banner loaded, main screen " + mainScreen);
    }

    public static void resumeBanner(boolean mainScreen) {
        Log.i(TAG, "banner resumed, main screen " + mainScreen);
    }

    public static void stopBannerRefresh(boolean mainScreen) {
        Log.i(TAG, "banner refresh stopped, main screen " + mainScreen);
    }

    public static void pauseBanner(boolean mainScreen) {
        Log.i(TAG, "banner paused, main screen " + mainScreen);
    }

    public static void showInterstitial(Activity activity) {
        Log.i(TAG, "interstitial shown on " + activity.getClass().getSimpleName());
    }

    /** No ad is ever open, so a back press is never the ad's. */
    public static boolean consumeBackPress() {
        return false;
    }
}
