/*
 * Robolectric tests that drive the app from the splash screen through the grid and the viewer,
 * against a local HTTP server that serves a folder of files. Most tests start that server through
 * Phone, which sends the app's HTTP traffic to it as a proxy, then launch, tap and wait with
 * Phone's helpers. The @After method stops whichever server the field last held, so a test can
 * stop and restart the server midway.
 */
package com.ralvania.cutewallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.ralvania.aquariumwallpapers.R;
import com.ralvania.cutewallpapers.utils.WallpaperItem;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static String name(GridView grid, int position) {
        return ((WallpaperItem) grid.getItemAtPosition(position)).getFileName();
    }

    @Test
    public void splashCancelsNotificationsAndWaitsForResumeWhenPaused() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Posts a notification under id 1, the id the check job uses, so the assertion below shows
        // that the splash screen clears it.
        notifications.notify(1, new Notification.Builder(context, "c").setSmallIcon(R.drawable.all).build());
        // Registers Picasso's provider as Phone.launch does, because this test builds the splash
        // activity directly.
        Robolectric.setupContentProvider(PicassoProvider.class);

        // The activity is paused before the clock moves 2 seconds, the same wait Phone.launch uses
        // to reach the main screen. This checks that a paused splash starts nothing, and that
        // resuming it then starts MainActivity at once.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        splash.resume();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gridShowsTheServersWallpapersNewestFirst() throws Exception {
        server = Phone.startServer(new File("stubs/wallpapers"));
        GridView grid = Phone.launch().findViewById(R.id.grid_view);
        // The grid turns visible only once the list has arrived, so its items are set when the
        // wait ends.
        Phone.idleUntil(() -> grid.getVisibility() == View.VISIBLE);

        assertEquals(3, grid.getCount());
        // 3 columns is the default in AppPreferences when no count has been saved.
        assertEquals(3, grid.getNumColumns());
        assertEquals("clownfish.png", name(grid, 0));
        assertEquals("angelfish.png", name(grid, 2));
        // The thumbnail address keeps the spaces of both the folder name and the file name
        // percent-encoded.
        assertTrue(((WallpaperItem) grid.getItemAtPosition(1)).getThumbUrl().endsWith("/Aquarium%20Fish/thumbs/blue%20tang.png"));
    }

    @Test
    public void emptyAnswerShowsNoInternetUntilARetryFindsPhotosWithoutThumbnails() throws Exception {
        // An empty temporary folder as the server root gives an answer with no photos, which the
        // app shows as no internet.
        server = Phone.startServer(folder.getRoot());
        MainActivity main = Phone.launch();
        GridView grid = main.findViewById(R.id.grid_view);
        View noInternet = main.findViewById(R.id.textViewNoInternet);
        Phone.idleUntil(() -> noInternet.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, grid.getVisibility());

        // A photo is added while the message shows, with no thumbs folder. The app's next attempt
        // finds it, and the thumbnail address falls back to the photo itself.
        File photos = folder.newFolder("Aquarium Fish", "photos");
        Files.copy(new File("stubs/wallpapers/Aquarium Fish/photos/clownfish.png").toPath(), photos.toPath().resolve("x.png"));
        Phone.idleUntil(() -> grid.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, noInternet.getVisibility());
        assertEquals(1, grid.getCount());
        assertTrue(((WallpaperItem) grid.getItemAtPosition(0)).getThumbUrl().endsWith("/Aquarium%20Fish/photos/x.png"));
    }

    @Test
    public void viewerDownloadsTheTappedImageOnceAndFollowsTheSwipes() throws Exception {
        server = Phone.startServer(new File("stubs/wallpapers"));
        MainActivity main = Phone.launch();
        // The viewer receives the whole list and opens on the tapped page, position 1.
        FullScreenViewActivity viewer = Phone.openViewer(main, 1);

        assertEquals("blue tang.png", Phone.images(viewer).get(1).getFileName());
        // A non-empty file under the item's name in the app's files folder shows that the download
        // finished.
        assertTrue(viewer.getFileStreamPath("blue tang.png").length() > 0);
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        // Swiping updates the grid fragment's static selected position, which both screens share.
        assertEquals(2, WallpaperGridFragment.selectedPosition);

        // With the server gone, opening it again shows the downloaded file.
        server.stop(0);
        // This passes only if the image is marked loaded without the network, because openViewer
        // waits for that flag and fails after 2000 rounds.
        Phone.openViewer(main, 1);
    }

    @Test
    public void failedDownloadIsNotRetriedAfterTheViewerIsLeft() throws Exception {
        server = Phone.startServer(new File("stubs/wallpapers"));
        MainActivity main = Phone.launch();
        // The intent is taken while the server runs, so the thumbnail has loaded; stopping the
        // server before the viewer is built makes its download fail.
        Intent tapped = Phone.tap(main, 0);
        server.stop(0);
        ActivityController<FullScreenViewActivity> viewer = Robolectric.buildActivity(FullScreenViewActivity.class, tapped).setup();
        View error = viewer.get().findViewById(R.id.textViewNoInternet);
        Phone.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        viewer.get().onBackPressed();
        // Back press and then the full pause, stop and destroy sequence take the screen away, as
        // leaving it would.
        viewer.pause().stop().destroy();

        // The server is back, but nothing is downloaded for a screen that is gone.
        server = Phone.startServer(new File("stubs/wallpapers"));
        // About ten seconds of looper time and one second of real time give any delayed retry the
        // chance to run before the check.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // No clownfish file means no retry wrote it after the screen was destroyed.
        assertFalse(viewer.get().getFileStreamPath("clownfish.png").exists());
    }
}
