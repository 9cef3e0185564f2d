/*
 * Runs a single download as a foreground service driven by intent actions. A start intent builds
 * the DownloadNotification, goes foreground with it and enqueues an OkDownload task into the app's
 * files directory. Pause, resume and stop intents from the notification's buttons then act on that
 * task. The listener turns each task event into a notification update; completion or error
 * detaches the notification and stops the service, while a stop request removes the notification.
 * The stopping flag tells a cancel for stop apart from a cancel for pause.
 */
package com.facebook.m.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ServiceCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.m.utils.DownloadNotification;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener3;

/**
 * Downloads one FilePlayer in the foreground and keeps the download notification on its state;
 * the notification's buttons come back here as pause, resume and stop.
 */
public class DownloadService extends Service {

    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_STOP = "ACTION_STOP";
    private static final String ACTION_PAUSE = "ACTION_PAUSE";
    private static final String ACTION_RESUME = "ACTION_RESUME";
    private static final String EXTRA_FILE_PLAYER = "EXTRA_FILE_PLAYER";

    /**
     * Both are set only by a start intent; every other action assumes they exist, which the task
     * null check guards.
     */
    private DownloadNotification notification;
    private DownloadTask task;
    /**
     * Set once a stop is asked for and never cleared; it routes the next canceled() callback to
     * stop() instead of the paused state.
     */
    private boolean stopping = false;
    /**
     * One calculator for the service's whole life, fed by fetchProgress and read by each progress
     * update; it is not reset on resume.
     */
    private final SpeedCalculator speedCalculator = new SpeedCalculator();

    public static Intent getIntentStart(Context context, FilePlayer filePlayer) {
        return getIntent(context, ACTION_START).putExtra(EXTRA_FILE_PLAYER, filePlayer);
    }

    public static Intent getIntentStop(Context context) {
        return getIntent(context, ACTION_STOP);
    }

    public static Intent getIntentPause(Context context) {
        return getIntent(context, ACTION_PAUSE);
    }

    public static Intent getIntentResume(Context context) {
        return getIntent(context, ACTION_RESUME);
    }

    private static Intent getIntent(Context context, String action) {
        return new Intent(context, DownloadService.class).setAction(action);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which falls through to the task check below.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(action)) {
            FilePlayer filePlayer = (FilePlayer) intent.getSerializableExtra(EXTRA_FILE_PLAYER);
            notification = new DownloadNotification(this, filePlayer);
            startForeground(DownloadNotification.NOTIFICATION_DOWNLOADING_ID, notification.getBuilder().build());
            // Only a parent directory is given, so OkDownload names the file; the test finds
            // /movie.mp4 saved as movie.mp4.
            task = new DownloadTask.Builder(filePlayer.getUrl(), getFilesDir()).build();
            task.enqueue(listener);
        } else if (task == null) {
            // Any non-start action with no task, such as a button tap after the service was
            // recreated, just ends the service.
            stopSelf();
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is a plain cancel; the listener's canceled() shows the paused state because
            // stopping is false.
            task.cancel();
        } else if (ACTION_RESUME.equals(action)) {
            task.enqueue(listener);
        } else if (ACTION_STOP.equals(action)) {
            stopping = true;
            // A task that runs ends in canceled(); a paused one has nothing left to end.
            if (!OkDownload.with().downloadDispatcher().cancel(task)) stop();
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    private void stop() {
        notification.canceled();
        // REMOVE takes the ongoing notification away, unlike finish().
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void finish() {
        // The last state stays on the screen once the service has gone.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    /**
     * Runs on the main thread; the end of a run comes after its last progress.
     */
    private final DownloadListener3 listener = new DownloadListener3() {
        @Override
        protected void started(@NonNull DownloadTask task) {
            notification.started();
        }

        @Override
        public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {
            notification.connected();
        }

        @Override
        public void fetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {
            speedCalculator.downloading(increaseBytes);
            // The super call must stay, because the base listener uses these bytes to drive
            // progress().
            super.fetchProgress(task, blockIndex, increaseBytes);
        }

        @Override
        public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
            notification.progress(currentOffset, totalLength, speedCalculator);
        }

        @Override
        public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {
            notification.retry();
        }

        @Override
        protected void completed(@NonNull DownloadTask task) {
            notification.completed();
            finish();
        }

        @Override
        protected void canceled(@NonNull DownloadTask task) {
            // Pause and Cancel both cancel the task.
            if (stopping) {
                stop();
            } else {
                // A pause leaves the service running and in the foreground, so resume can enqueue
                // the same task again.
                notification.pause();
            }
        }

        @Override
        protected void error(@NonNull DownloadTask task, @NonNull Exception e) {
            notification.error(e);
            finish();
        }

        @Override
        protected void warn(@NonNull DownloadTask task) {
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
