/*
 * Robolectric test of the periodic check for new photos, scheduled through the android-job library
 * under WallpaperCheckJob.TAG. It fills a temporary collection folder with two photos and serves
 * it through Phone. It launches the app twice and checks that each launch leaves exactly one
 * periodic request. It then runs that request through JobProxy.Common with a service built by
 * Robolectric and counts notifications: none while the photo count is unchanged, one after a third
 * photo appears, and none again after the next launch.
 */
package com.ralvania.cutewallpapers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.evernote.android.job.*;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.ralvania.cutewallpapers.utils.WallpaperCheckJob;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WallpaperCheckJobTest {
    /**
     * JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs the check as the platform's job service does. */
    private static void run(PlatformJobService service, JobRequest check) {
        // Fails the test unless the job reports SUCCESS.
        assertEquals(Job.Result.SUCCESS, new JobProxy.Common(service, new JobCat("test"), check.getJobId())
                .executeJobRequest(check, null));
    }

    @Test
    public void launchesKeepOneCheckThatNotifiesOnlyOfMorePhotos() throws Exception {
        // Each photo is a one-byte file; only the count of names matters here.
        File photos = tmp.newFolder("Aquarium Fish", "photos");
        Files.write(new File(photos, "1.png").toPath(), new byte[]{1});
        Files.write(new File(photos, "2.png").toPath(), new byte[]{2});
        server = Phone.startServer(tmp.getRoot());
        Set<JobRequest> checks = null;
        for (int launch = 0; launch < 2; launch++) {
            Phone.launch();
            checks = JobManager.instance().getAllJobRequestsForTag(WallpaperCheckJob.TAG);
            // A second launch must not add a duplicate request.
            assertEquals(1, checks.size());
        }
        JobRequest check = checks.iterator().next();
        assertTrue(check.isPeriodic());

        PlatformJobService service = Robolectric.setupService(PlatformJobService.class);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Still two photos, so the first run posts nothing.
        run(service, check);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        Files.write(new File(photos, "3.png").toPath(), new byte[]{3});
        // Three photos against the two seen before, so one notification.
        run(service, check);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Phone.launch();
        // A launch clears the notification.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
