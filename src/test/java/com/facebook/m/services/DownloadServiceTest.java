/*
 * Drives DownloadService under Robolectric against a LoopbackServer serving 96 KiB of seeded
 * random bytes. It checks the service only through what it produces: views inflated from the
 * ongoing notification's expanded layout, the posted downloaded notification, the file on disk,
 * and whether the service stopped itself. Buttons are tapped by sending their pending intents and
 * feeding the started intent back to the same controller. Each step waits with idleUntil, since
 * the download runs on other threads.
 */
package com.facebook.m.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.model.FilePlayer;
import com.facebook.m.LoopbackServer;
import com.facebook.m.network.model.Movix;
import com.facebook.m.ui.activities.SplashScreenActivity;
import com.facebook.m.utils.DownloadNotification;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.playtv.hd.movies.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final byte[] movie = new byte[96 * 1024];
    private LoopbackServer server;
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        // The system creates the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        // Gives the files directory, where the download is written, block counts in the StatFs
        // shadow.
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 100_000, 100_000);
        // Fixed seed, so every run serves the same bytes.
        new Random(1).nextBytes(movie);
        server = new LoopbackServer();
        server.files.put("/movie.mp4", movie);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void start(String path) {
        FilePlayer filePlayer = new FilePlayer(new Movix("Up & Away", 2009, null), "720p", server.url(path));
        service = Robolectric.buildService(DownloadService.class, DownloadService.getIntentStart(app, filePlayer)).create().startCommand(0, 1);
    }

    /** The view with the id in the ongoing notification's expanded layout, or null when it is gone. */
    private View ongoing(int id) {
        Notification notification = notifications.getNotification(DownloadNotification.NOTIFICATION_DOWNLOADING_ID);
        // Also null after stop() has removed the notification, so views of a removed notification
        // read as absent.
        if (notification == null || notification.bigContentView == null) return null;
        View view = notification.bigContentView.apply(app, null).findViewById(id);
        // A hidden view counts as absent, which lets tests check which buttons a state shows.
        return view.getVisibility() == View.VISIBLE ? view : null;
    }

    private void awaitState(int messageId) throws InterruptedException {
        String message = app.getString(messageId);
        LoopbackServer.idleUntil(() -> {
            View shown = ongoing(com.facebook.R.id.message);
            return shown != null && message.equals(((TextView) shown).getText().toString());
        });
    }

    private void awaitRunning() throws InterruptedException {
        LoopbackServer.idleUntil(() -> ongoing(R.id.downloadProgressStatus) != null);
    }

    /** Taps the button as the system would: its intent is sent, and the service gets what it starts. */
    private void tap(int buttonId) throws Exception {
        View button = ongoing(buttonId);
        // RemoteViews keeps each click PendingIntent on the view under this framework id.
        int tag = app.getResources().getIdentifier("pending_intent_tag", "id", "android");
        ((PendingIntent) button.getTag(tag)).send();
        // Under Robolectric, send() only records the service intent; startCommand delivers it.
        Intent intent = shadowOf(app).getNextStartedService();
        service.withIntent(intent).startCommand(0, 2);
    }

    private boolean stopped() {
        // True once the service has called stopSelf, through finish() or stop().
        return shadowOf(service.get()).isStoppedBySelf();
    }

    @Test
    public void startDownloadsTheFileAndPostsTheDownloadedNotification() throws Exception {
        start("/movie.mp4");
        awaitRunning();
        String line = ((TextView) ongoing(R.id.downloadProgressStatus)).getText().toString();
        // 96 × 1024 = 98304 bytes, shown in SI units as 98.3 kB.
        assertTrue(line, line.endsWith(" / 98.3 kB"));
        // Waits for completed(), whose finish() stops the service.
        LoopbackServer.idleUntil(this::stopped);

        assertArrayEquals(movie, Files.readAllBytes(new File(app.getFilesDir(), "movie.mp4").toPath()));
        Notification downloaded = null;
        for (Notification notification : notifications.getAllNotifications()) {
            // The title was built from HTML, so the ampersand reads as plain text here.
            if (notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals("Up & Away (2009)")) downloaded = notification;
        }
        assertEquals("Video downloaded (720p)", downloaded.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(downloaded.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("PAGE_DOWNLOADING", open.getStringExtra("EXTRA_GO_TO_PAGE"));
    }

    @Test
    public void pauseThenResumeCompletesTheFile() throws Exception {
        start("/movie.mp4");
        awaitRunning();
        tap(R.id.actionPause);
        awaitState(R.string.download_paused);
        // The paused state shows resume and cancel and hides pause.
        assertTrue(ongoing(R.id.actionResume) != null && ongoing(R.id.actionCancel) != null && ongoing(R.id.actionPause) == null);

        tap(R.id.actionResume);
        LoopbackServer.idleUntil(this::stopped);
        // Resuming after the pause's cancel still ends with the whole file on disk.
        assertArrayEquals(movie, Files.readAllBytes(new File(app.getFilesDir(), "movie.mp4").toPath()));
    }

    @Test
    public void cancelRemovesTheOngoingNotificationAndStops() throws Exception {
        start("/movie.mp4");
        awaitRunning();
        tap(R.id.actionCancel);
        LoopbackServer.idleUntil(this::stopped);
        // Cancel removes the ongoing notification rather than detaching it as completion does.
        assertNull(notifications.getNotification(DownloadNotification.NOTIFICATION_DOWNLOADING_ID));
    }

    @Test
    public void progressOfAFileAbove2GBFillsTheBarInProportion() {
        // Three and four billion both exceed int's 2147483647, so a bar at 0.75 shows the values
        // were scaled, not cast; this path runs with a null FilePlayer and speed calculator.
        new DownloadNotification(app, null).progress(3_000_000_000L, 4_000_000_000L, null);
        ProgressBar bar = (ProgressBar) ongoing(R.id.progressBar);
        assertEquals(0.75, bar.getProgress() / (double) bar.getMax(), 0.001);
    }

    @Test
    public void aMissingFileLeavesTheFailedState() throws Exception {
        start("/missing.mp4");
        // The 404 ends in error(), whose finish() keeps the failed notification up while the
        // service stops.
        awaitState(R.string.download_failed);
        assertTrue(stopped());
    }
}
