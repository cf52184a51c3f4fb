/*
 * Robolectric tests that open the wallpaper viewer on the first wallpaper of the main screen and
 * check favoriting, sharing, saving, setting as wallpaper and zooming. Before each test the setup
 * resets static state, starts a local HTTP server over stubs/wallpapers through Phone, launches
 * the main activity and opens the viewer at position 0. After each test the server is stopped. The
 * helpers do four jobs: hand the viewer's result back to the main activity by hand, open the
 * favorites grid through the navigation list, find floating buttons by label, and count
 * interstitial log lines across a pause and resume of the main activity.
 */
package com.ralvania.cutewallpapers;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.*;
import static android.os.Environment.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;
import androidx.test.platform.app.InstrumentationRegistry;
import com.github.clans.fab.FloatingActionButton;
import com.ralvania.aquariumwallpapers.R;
import com.ralvania.cutewallpapers.utils.WallpaperItem;
import com.sun.net.httpserver.HttpServer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActionsTest {
    private HttpServer server;
    private MainActivity main;
    private FullScreenViewActivity viewer;

    @Before
    public void openClownfish() throws Exception {
        // Static fields outlive a single test, so they are cleared first to keep one test's
        // refresh flags from reaching the next.
        MainActivity.shouldRefresh = FullScreenViewActivity.shouldRefresh = false;
        // Cleared so that the later assertNotNull proves the click in this test stored a bitmap.
        Wallpaper.set = null;
        server = Phone.startServer(new File("stubs/wallpapers"));
        main = Phone.launch();
        // Position 0 is expected to be clownfish.png, as the favorite and save tests assert.
        viewer = Phone.openViewer(main, 0);
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void starredImageIsTheOnlyFavorite() {
        shadowOf(viewer).clickMenuItem(R.id.action_favorite);
        assertEquals(viewer.getString(R.string.favorites_add), getTextOfLatestToast());
        Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
        // Item 0 of the toolbar menu is taken to be the favorite action; its icon must now be
        // built from favorite_on.
        assertEquals(R.drawable.favorite_on, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());
        // Leaving from another page still reports the change.
        ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(1);
        // RESULT_OK here shows the change is reported even though the pager was moved to page 1
        // before leaving.
        assertEquals(RESULT_OK, back());
        GridView grid = favorites();
        assertEquals(1, grid.getCount());
        assertEquals("clownfish.png", ((WallpaperItem) grid.getItemAtPosition(0)).getFileName());
    }

    @Test
    public void unchangedViewerCancelsAndNoFavoritesShowsAll() {
        // Nothing was changed in the viewer, so it cancels.
        assertEquals(RESULT_CANCELED, back());
        // With no favorites the favorites view falls back to every wallpaper, which is 3 in
        // stubs/wallpapers, and shows the no-favorites toast.
        assertEquals(3, favorites().getCount());
        assertEquals(main.getString(R.string.no_favorites_error), getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheImageStream() {
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        // Share wraps an ACTION_SEND intent in a chooser, and the inner intent is carried in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());
    }

    @Test
    public void saveNeedsStorageThenCopiesToPictures() {
        shadowOf(viewer.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        fab(R.string.action_save).performClick();
        // Saving without the storage permission asks for it with request code 2.
        assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, so the viewer should only toast the permission
        // message.
        viewer.onRequestPermissionsResult(2, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        assertEquals(viewer.getString(R.string.external_storage_permission), getTextOfLatestToast());
        shadowOf(viewer.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        fab(R.string.action_save).performClick();
        // The copy is expected at Pictures/<app_name>/clownfish.png on external storage.
        File saved = new File(getExternalStoragePublicDirectory(DIRECTORY_PICTURES), viewer.getString(R.string.app_name) + "/clownfish.png");
        assertEquals("Saved to \"" + saved + "\"", getTextOfLatestToast());
        // File.length gives 0 for a missing file, so a positive length shows bytes were written.
        assertTrue(saved.length() > 0);
    }

    @Test
    @Config(shadows = Wallpaper.class)
    public void setWallpaperThenMainShowsOneInterstitial() throws Exception {
        fab(R.string.action_set_as_wallpaper).performClick();
        ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
        // The viewer starts the set-wallpaper screen for a result with request code 0.
        assertEquals(0, request.requestCode);
        // Robolectric does not start the requested activity itself, so it is built here from the
        // captured intent.
        SetWallpaperActivity set = buildActivity(SetWallpaperActivity.class, request.intent).setup().get();
        // CropImageView decodes the image on a worker thread and posts it back, so the test waits
        // until a drawable appears before pressing set.
        Phone.idleUntil(() -> ((ImageView) set.findViewById(R.id.cropImageView)).getDrawable() != null);
        set.findViewById(R.id.setButton).performClick();
        assertTrue(set.isFinishing());
        assertEquals(RESULT_OK, shadowOf(set).getResultCode());
        // The Wallpaper shadow stored the bitmap that setBitmap received.
        assertNotNull(Wallpaper.set);
        // Delivering the result finishes the viewer.
        shadowOf(viewer).receiveResult(request.intent, RESULT_OK, shadowOf(set).getResultIntent());
        assertTrue(viewer.isFinishing());
        // Each call counts every matching log line so far. 1 after the first resume and still 1
        // after the second means only one interstitial was shown across two resumes.
        assertEquals(1, resumeMain());
        assertEquals(1, resumeMain());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void zoomShowsTheImageAndClosesWithoutOne() {
        fab(R.string.action_zoom).performClick();
        Activity shown = buildActivity(ZoomActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        assertNotNull(((ImageView) shown.findViewById(R.id.myZoomageView)).getDrawable());
        // An intent with no image extra makes ZoomActivity toast an error and finish.
        Activity empty = buildActivity(ZoomActivity.class, new Intent(viewer, ZoomActivity.class)).setup().get();
        assertEquals(viewer.getString(R.string.no_image_error), getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    /**
     * Presses back in the viewer and passes its result code and intent to the main activity. The
     * viewer's own intent is used as the request, so main treats it as its own earlier request.
     * Returns the result code.
     */
    private int back() {
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        int result = shadowOf(viewer).getResultCode();
        shadowOf(main).receiveResult(viewer.getIntent(), result, shadowOf(viewer).getResultIntent());
        return result;
    }

    /**
     * Clicks position 1 of the navigation list, which opens favorites, and returns the grid it
     * fills.
     */
    private GridView favorites() {
        ((ListView) main.findViewById(R.id.listviewtest)).performItemClick(null, 1, 1);
        return main.findViewById(R.id.grid_view);
    }

    /**
     * Scans the floating menu's children from index 0. Returns the first FloatingActionButton
     * whose label text equals the string of the given resource.
     */
    private View fab(int label) {
        ViewGroup menu = viewer.findViewById(R.id.floating_menu);
        for (int i = 0; ; i++) {
            View b = menu.getChildAt(i);
            if (b instanceof FloatingActionButton && viewer.getString(label).equals(((FloatingActionButton) b).getLabelText()))
                return b;
        }
    }

    /**
     * Running onPause then onResume on the main activity triggers whatever it does on resume.
     * Returns the total count of "interstitial shown on MainActivity" lines logged under the
     * AdManager tag during the test.
     */
    private long resumeMain() {
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(main);
        phone.callActivityOnResume(main);
        return ShadowLog.getLogsForTag("AdManager").stream()
                .filter(log -> log.msg.equals("interstitial shown on MainActivity")).count();
    }

    /** Robolectric 4.18.1's own shadow needs an SDK 36 class. */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        /**
         * Static, so the test can read the bitmap without reaching the shadow instance.
         */
        static Bitmap set;

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            set = bitmap;
        }
    }
}
