/*
 * Robolectric tests of the main screen's navigation drawer and of when interstitial ads show.
 * Before each test the wallpaper server starts on the stub folder and the app is launched fresh,
 * and after each test the server stops. tap clicks a drawer entry by index and returns the next
 * activity that the main screen started, so each check reads the intent an entry fired. The ad
 * checks read the log lines under the AdManager tag.
 */
package com.ralvania.cutewallpapers;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.*;
import android.widget.*;

import com.ralvania.aquariumwallpapers.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private HttpServer server;
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        server = Phone.startServer(new File("stubs/wallpapers"));
        main = Phone.launch();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Intent tap(int entry) {
        ((ListView) main.findViewById(R.id.listviewtest)).performItemClick(null, entry, entry);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void entriesOpenStorePagesAndCredits() throws Exception {
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        // Clicks every image button in the toolbar, the drawer toggle among them.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Robolectric draws no frames, whose computeScroll moves the drawer.
        Phone.idleUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        });
        ListView list = main.findViewById(R.id.listviewtest);
        // Five rows, each with an icon drawable and a non-empty title, show that the adapter's
        // arrays line up.
        assertEquals(5, list.getChildCount());
        for (int i = 0; i < 5; i++)
            assertTrue(((ImageView) list.getChildAt(i).findViewById(R.id.nav_icon)).getDrawable() != null
                    && ((TextView) list.getChildAt(i).findViewById(R.id.nav_title)).length() > 0);

        // Entry 2 opens the developer's store page with the id's spaces turned into "+"; entry 3
        // opens the app's own page through the market scheme.
        assertEquals("https://play.google.com/store/apps/developer?id="
                + main.getString(R.string.developer_id).replace(' ', '+'), tap(2).getDataString());
        assertEquals("market://details?id=" + main.getPackageName(), tap(3).getDataString());

        // Entry 4 opens the credits dialog. It is opened twice because the close button dismisses
        // the first one.
        tap(4);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tap(4);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_contact).performClick();
        // The contact button starts a chooser, so the mail intent is the one wrapped in
        // EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " message/rfc822", mail.getAction() + " " + mail.getType());
        assertEquals(main.getString(R.string.contact_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void rateFallsBackToTheWebPage() {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                + main.getPackageName()));
        // With checkActivities on, starting an intent that resolves to no activity throws. Only
        // the web intent is registered, so the market intent fails and the app must open the web
        // page.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(main.getApplication()).checkActivities(true);
        assertEquals(web.getData(), tap(3).getData());
    }

    private static String interstitials() {
        // Joins the AdManager log lines that start with "interstitial", so one string shows, in
        // order, which screens showed an ad.
        return ShadowLog.getLogsForTag("AdManager").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("interstitial")).collect(Collectors.joining(", "));
    }

    @Test
    public void interstitialMovesOnceToMainAfterAWallpaperWasSet() throws Exception {
        // Both flags are static and outlive each activity and each test in the JVM, so they are
        // cleared to give a known start.
        MainActivity.shouldRefresh = FullScreenViewActivity.shouldRefresh = false;
        Phone.openViewer(main, 0);
        String viewer = "interstitial shown on FullScreenViewActivity";
        assertEquals(viewer, interstitials());
        // With the flag set, the next viewer shows no interstitial and clears the flag, so the log
        // still holds only the first ad.
        FullScreenViewActivity.shouldRefresh = true;
        Phone.openViewer(main, 1);
        assertEquals(viewer, interstitials());
        assertFalse(FullScreenViewActivity.shouldRefresh);

        MainActivity.shouldRefresh = true;
        // Two pause-resume rounds add just one MainActivity line, so a set flag yields a single
        // interstitial on resume.
        for (int resume = 0; resume < 2; resume++) {
            getInstrumentation().callActivityOnPause(main);
            getInstrumentation().callActivityOnResume(main);
            assertEquals(viewer + ", interstitial shown on MainActivity", interstitials());
        }
    }
}
