/*
 * Drives a single ongoing download notification, redrawn with custom RemoteViews as the download
 * moves between states, and on completion also posts a separate finished notification through
 * DownloadNotificationGroup. The constructor builds one NotificationCompat.Builder that every
 * later call mutates, and starts an asynchronous poster load whose bitmap appears only in updates
 * made after it arrives. Each state method builds its content views with getRemoteViews, which
 * also rewrites the builder's content text, and then notifyNotification reposts under the fixed id
 * so the old notification is replaced. Pause, cancel and resume buttons fire PendingIntents aimed
 * at DownloadService.
 */
package com.facebook.m.utils;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.m.helper.NotificationChannelHelper;
import com.facebook.m.network.model.Movix;
import com.facebook.m.services.DownloadService;
import com.facebook.m.ui.activities.SplashScreenActivity;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.DownloadCause;

import core.logger.Log;
import core.sdk.R;
import core.sdk.utils.BitmapManager;
import core.sdk.utils.ConvertValueUtil;

import org.joda.time.DateTime;

public class DownloadNotification {

    /**
     * Every instance posts under this same id, so updates replace one another and two instances
     * would overwrite each other's notification.
     */
    public static final int NOTIFICATION_DOWNLOADING_ID = -2;
    private static final String NOTIFICATION_DOWNLOADING_GROUP = "Downloading";

    private Context context = null;
    private Movix movix = null;
    private FilePlayer filePlayer = null;

    /**
     * Shared by all state methods; anything set in one call, such as content text, stays until a
     * later call overwrites it.
     */
    private NotificationCompat.Builder builder = null;
    /**
     * Stays null until the poster load callback fires; getRemoteViews and completed use whatever
     * is here at the time they run.
     */
    private Bitmap image = null;

    /**
     * A null filePlayer leaves movix null too, so no poster is loaded and the title falls back to
     * the app name.
     */
    public DownloadNotification(@NonNull Context context, @Nullable FilePlayer filePlayer) {
        this.context = context;
        if(filePlayer != null) {
            this.filePlayer = filePlayer;
            this.movix = filePlayer.getMovix();
        }
        this.builder = getDownloadingNotificationBuilder();
        loadImage();
    }

    private NotificationCompat.Builder getDownloadingNotificationBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        //For Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Oreo on, a notification must belong to a channel, so the channel-less builder
            // made above is replaced.
            NotificationChannel notificationChannelDownloading = NotificationChannelHelper.getNotificationChannelDownloading(context);
            builder = new NotificationCompat.Builder(context, notificationChannelDownloading.getId());
        }

        builder.setSmallIcon(R.drawable.ic_cloud_download_black_24dp);
        builder.setAutoCancel(true);
        // Ongoing keeps the user from swiping it away while active, while auto-cancel dismisses it
        // when tapped.
        builder.setOngoing(true);
        builder.setShowWhen(true);

        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(com.playtv.hd.movies.R.string.prepare_download));

        builder.setGroup(NOTIFICATION_DOWNLOADING_GROUP);
        builder.setColor(ContextCompat.getColor(context, com.playtv.hd.movies.R.color.colorPrimaryDark));
        builder.setContentIntent(getPendingIntentApp(context));

        return builder;
    }

    public static PendingIntent getPendingIntentApp(Context context) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_GO_TO_PAGE", "PAGE_DOWNLOADING");

        //For Android 12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a PendingIntent must declare its mutability; on older versions
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent with
            // request code 0.
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Oreo and later restrict starting services from the background, so the intent uses
     * getForegroundService there and getService below Oreo.
     */
    private PendingIntent getPendingIntentCancel(Context context) {
        //For Android 12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getForegroundService(context, 0, DownloadService.getIntentStop(context), PendingIntent.FLAG_MUTABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, DownloadService.getIntentStop(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getService(context, 0, DownloadService.getIntentStop(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses request code 0 like the cancel and resume intents, so the system keeps the three apart
     * only through differences in their intents' action, data, type, component or categories.
     */
    private PendingIntent getPendingIntentPause(Context context) {
        //For Android 12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getForegroundService(context, 0, DownloadService.getIntentPause(context), PendingIntent.FLAG_MUTABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, DownloadService.getIntentPause(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getService(context, 0, DownloadService.getIntentPause(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPendingIntentResume(Context context) {
        //For Android 12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getForegroundService(context, 0, DownloadService.getIntentResume(context), PendingIntent.FLAG_MUTABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, DownloadService.getIntentResume(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getService(context, 0, DownloadService.getIntentResume(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shortcut for states without progress: zero offset and total and no speed entry.
     */
    private RemoteViews getRemoteViews(@LayoutRes int layout, DownloadCause cause) {
        return getRemoteViews(layout, cause, 0, 0, null);
    }

    private void loadImage() {
        if (movix == null) return;
        // With no poster data source, the notifications simply show no image.
        DataSource<CloseableReference<CloseableImage>> imageSource = movix.getPosterImageDataSource();
        if (imageSource == null) return;
        // Results arrive on the UI thread, and state methods called before then have already drawn
        // without the image.
        imageSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                // Fresco guarantees the incoming bitmap only inside this callback; the field keeps
                // the result of BitmapManager.scaleDown with a size of 200.
                image = BitmapManager.scaleDown(bitmap, 200, false);
                Log.i("Bitmap original size : " + bitmap.getWidth() + "x" + bitmap.getHeight());
                Log.i("Bitmap resize : " + image.getWidth() + "x" + image.getHeight());
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                Log.i(dataSource);
            }

        }, UiThreadImmediateExecutorService.getInstance());
    }

    private void notifyNotification() {
        // Catches every Throwable so a failing notify is logged instead of propagating to the
        // caller that triggered the update.
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(NOTIFICATION_DOWNLOADING_ID, builder.build());
        } catch (Throwable t) {
            Log.e(t);
        }
    }

    /**
     * Builds a complete RemoteViews for the layout on each call, setting every element from
     * scratch. The time line reads like " | 14:05" or " | 02:05 PM" depending on the device's
     * 24-hour setting, followed by " | " and the resolution when a file is known and " | " and the
     * speed when a calculator is passed. It also sets the shared builder's title and, for the
     * handled causes, its content text.
     */
    private RemoteViews getRemoteViews(@LayoutRes int layout, DownloadCause cause, long currentOffset, long total, @Nullable SpeedCalculator speedCalculator) {
        String strDate;
        if (DateFormat.is24HourFormat(context)) {
            strDate = " | " + DateTime.now().toString("HH:mm");
        } else {
            strDate = " | " + DateTime.now().toString("hh:mm a");
        }
        if(this.filePlayer != null) {
            strDate += " | " + filePlayer.getResolution();
        }
        if(speedCalculator != null) {
            strDate += " | " + speedCalculator.speed();
        }

        builder.setContentTitle(context.getString(R.string.app_name));
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setImageViewResource(com.playtv.hd.movies.R.id.smallIcon, R.drawable.ic_cloud_download_blue_dark_24dp);
        views.setTextViewText(com.facebook.R.id.time, strDate);
        views.setTextViewText(com.facebook.R.id.title, movix == null ? context.getString(R.string.app_name) : movix.getTitleWithYearInHtml());
        // The image slot is hidden first and only shown once the poster bitmap has loaded.
        views.setInt(com.facebook.R.id.image, "setVisibility", View.GONE);
        if (image != null) {
            views.setImageViewBitmap(com.facebook.R.id.image, image);
            views.setInt(com.facebook.R.id.image, "setVisibility", View.VISIBLE);
        }

        // Every optional element starts hidden so each case below only turns on what its state
        // shows.
        views.setInt(com.facebook.R.id.message, "setVisibility", View.GONE);
        views.setInt(com.playtv.hd.movies.R.id.progressBar, "setVisibility", View.GONE);
        views.setInt(com.playtv.hd.movies.R.id.downloadProgressStatus, "setVisibility", View.GONE);
        views.setInt(com.playtv.hd.movies.R.id.actionPause, "setVisibility", View.GONE);
        views.setInt(com.playtv.hd.movies.R.id.actionCancel, "setVisibility", View.GONE);
        views.setInt(com.playtv.hd.movies.R.id.actionResume, "setVisibility", View.GONE);

        // COMPLETED and RETRY fall to the default branch, which leaves just icon, time, title and
        // image visible and keeps the builder's content text from the previous state.
        switch (cause) {
            case PREPARE:
            case CONNECTED:
                views.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                views.setTextViewText(com.facebook.R.id.message, context.getString(com.playtv.hd.movies.R.string.prepare_download));

                builder.setContentText(context.getString(com.playtv.hd.movies.R.string.prepare_download));
                break;

            // Progress is shown per mille, with the multiplication done in long: 250 of 1000 bytes
            // gives 250, and 2,500,000,000 of 5,000,000,000 gives 500. A total of zero or less
            // shows 0 instead of dividing by zero.
            case RUNNING:
                views.setTextViewText(com.playtv.hd.movies.R.id.downloadProgressStatus, ConvertValueUtil.getProgressDisplayLine(currentOffset, total));
                // The progress bar takes ints, so it shows per mille; byte counts above
                // Integer.MAX_VALUE would overflow a cast.
                views.setProgressBar(com.playtv.hd.movies.R.id.progressBar, 1000, total > 0 ? (int) (currentOffset * 1000 / total) : 0, false);

                builder.setContentText(context.getString(R.string.downloading));

                views.setInt(com.playtv.hd.movies.R.id.progressBar, "setVisibility", View.VISIBLE);
                views.setInt(com.playtv.hd.movies.R.id.downloadProgressStatus, "setVisibility", View.VISIBLE);
                views.setInt(com.playtv.hd.movies.R.id.actionCancel, "setVisibility", View.VISIBLE);
                views.setInt(com.playtv.hd.movies.R.id.actionPause, "setVisibility", View.VISIBLE);
                break;

            case PAUSED:
                views.setInt(com.playtv.hd.movies.R.id.actionCancel, "setVisibility", View.VISIBLE);
                views.setInt(com.playtv.hd.movies.R.id.actionResume, "setVisibility", View.VISIBLE);

                views.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                views.setTextViewText(com.facebook.R.id.message, context.getString(com.playtv.hd.movies.R.string.download_paused));

                builder.setContentText(context.getString(com.playtv.hd.movies.R.string.download_paused));
                break;

            case FAILED:
                views.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                views.setTextViewText(com.facebook.R.id.message, context.getString(com.playtv.hd.movies.R.string.download_failed));

                builder.setContentText(context.getString(com.playtv.hd.movies.R.string.download_failed));
                break;

            default:
                break;
        }

        // Click targets are attached to all three buttons in every state; only the cases above
        // decide which buttons are visible.
        views.setOnClickPendingIntent(com.playtv.hd.movies.R.id.actionPause, getPendingIntentPause(context));
        views.setOnClickPendingIntent(com.playtv.hd.movies.R.id.actionCancel, getPendingIntentCancel(context));
        views.setOnClickPendingIntent(com.playtv.hd.movies.R.id.actionResume, getPendingIntentResume(context));

        return views;
    }

    public void canceled() {
    }

    /**
     * Shows the small view with no message, progress or buttons, clears the big view, then posts a
     * separate finished notification carrying the poster if it has loaded by now.
     */
    public void completed() {
        builder.setCustomContentView(getRemoteViews(com.playtv.hd.movies.R.layout.notification_downloading_small, DownloadCause.COMPLETED));
        // Clearing the big view drops the expanded progress layout left by earlier progress calls.
        builder.setCustomBigContentView(null);
        notifyNotification();
        new DownloadNotificationGroup(context, movix, filePlayer, image);
    }

    public void connected() {
        // Shares the PREPARE branch, so the message is the same preparing text that started shows.
        builder.setCustomContentView(getRemoteViews(com.playtv.hd.movies.R.layout.notification_downloading_small, DownloadCause.CONNECTED));
        builder.setCustomBigContentView(null);
        notifyNotification();
    }

    public void error(Exception e) {
        Log.e(e);
        // Both sizes show the failure message, and no buttons are visible in this state.
        builder.setCustomContentView(getRemoteViews(com.playtv.hd.movies.R.layout.notification_downloading_small, DownloadCause.FAILED));
        builder.setCustomBigContentView(getRemoteViews(com.playtv.hd.movies.R.layout.notification_downloading_big, DownloadCause.FAILED));
        notifyNotification();
    }

    /**
     * Callers receive the same builder this object keeps mutating, not a copy.
     */
    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    public void pause() {
        // Only cancel and resume are shown while paused.
        builder.setCustomContentView(getRemoteViews(com.playtv.hd.movies.R.layout.notification_downloading_small, DownloadCause.PAUSED));
        builder.setCustomBigContentView(getRemoteViews(com.playtv.hd.movies.R.layout.notification_downloading_big, DownloadCause.PAUSED));
        notifyNotification();
    }

    /**
     * Each call builds two RemoteViews, each reading the clock and speed again, and reposts the
     * notification.
     */
    public void progress(long currentOffset, long total, SpeedCalculator speedCalculator) {
        builder.setCustomContentView(getRemoteViews(com.playtv.hd.movies.R.layout.notification_downloading_small, DownloadCause.RUNNING, currentOffset, total, speedCalculator));
        builder.setCustomBigContentView(getRemoteViews(com.playtv.hd.movies.R.layout.notification_downloading_big, DownloadCause.RUNNING, currentOffset, total, speedCalculator));
        notifyNotification();
    }

    public void retry() {
        // RETRY has no branch of its own, so the views lose any message and progress, and the
        // content text stays from the previous state.
        builder.setCustomContentView(getRemoteViews(com.playtv.hd.movies.R.layout.notification_downloading_small, DownloadCause.RETRY));
        builder.setCustomBigContentView(getRemoteViews(com.playtv.hd.movies.R.layout.notification_downloading_big, DownloadCause.RETRY));
        notifyNotification();
    }

    public void started() {
        // Only the small view is set, so any big view set by an earlier call on this builder stays
        // in place.
        builder.setCustomContentView(getRemoteViews(com.playtv.hd.movies.R.layout.notification_downloading_small, DownloadCause.PREPARE));
        notifyNotification();
    }
}
