package com.ralvania.cutewallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.GridView;

import com.ralvania.aquariumwallpapers.R;
import com.ralvania.cutewallpapers.utils.WallpaperItem;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import wallpaperserver.WallpaperServer;

/**
 * The phone's part, for the start and the tests: the wallpaper server's stand-in reached under the
 * app's own host name through the JVM's proxy settings, the content provider Picasso needs, the
 * launcher intent, and the main looper's clock.
 */
final class Phone {

    static HttpServer startServer(File root) throws IOException {
        HttpServer server = WallpaperServer.start(0, root);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** Starts the app from its launcher activity as a phone would and returns the main screen. */
    static MainActivity launch() throws ReflectiveOperationException {
        // A new process on a phone: a Picasso kept from an earlier launch never finishes its downloads.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent main = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /**
     * Opens the viewer on the grid's item at position as a tap does, once its thumbnail has shown,
     * and waits until that image has shown. The intent goes through a Parcel, as between processes.
     */
    static FullScreenViewActivity openViewer(MainActivity main, int position) throws InterruptedException {
        FullScreenViewActivity viewer = Robolectric.buildActivity(FullScreenViewActivity.class, tap(main, position)).setup().get();
        idleUntil(() -> images(viewer).get(position).isLoaded());
        return viewer;
    }

    /** Taps the grid's item at position once its thumbnail has shown; returns the viewer's intent. */
    static Intent tap(MainActivity main, int position) throws InterruptedException {
        GridView grid = main.findViewById(R.id.grid_view);
        idleUntil(() -> grid.getCount() > position && ((WallpaperItem) grid.getItemAtPosition(position)).isLoaded());
        grid.performItemClick(null, position, position);
        Parcel parcel = Parcel.obtain();
        shadowOf(main).getNextStartedActivityForResult().intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    @SuppressWarnings("unchecked")
    static List<WallpaperItem> images(FullScreenViewActivity viewer) {
        return (List<WallpaperItem>) viewer.getIntent().getSerializableExtra("allImages");
    }

    /** Lets the worker threads run and the main looper's clock move until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 2000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
