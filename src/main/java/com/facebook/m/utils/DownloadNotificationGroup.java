/*
 * Posts one standalone notification announcing a finished download, doing all its work in the
 * constructor and keeping no state. The title falls back to the app name without a Movix, the text
 * adds the resolution in parentheses when a file is known, and the poster bitmap becomes the large
 * icon. Each call takes a fresh id from the clock, so successive completions stack in the
 * downloaded group instead of replacing each other.
 */
package com.facebook.m.utils;

import android.app.NotificationChannel;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.m.helper.NotificationChannelHelper;
import com.facebook.m.network.model.Movix;

import core.sdk.R;

public class DownloadNotificationGroup {

    public static final String NOTIFICATION_DOWNLOADED_GROUP = "Downloaded";

    /**
     * Package-private, so only classes in this package can post it; DownloadNotification does so
     * from completed.
     */
    DownloadNotificationGroup(@NonNull Context context, @Nullable Movix movix, @Nullable FilePlayer filePlayer, @Nullable Bitmap image) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        //For Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannelDownloaded = NotificationChannelHelper.getNotificationChannelDownloaded(context);
            builder = new NotificationCompat.Builder(context, notificationChannelDownloaded.getId());
        }

        String title = movix == null ? context.getString(R.string.app_name) : movix.getTitleWithYearInHtml().toString();
        String text = context.getString(com.playtv.hd.movies.R.string.video_downloaded) + (filePlayer != null ? " ("+filePlayer.getResolution()+")" : "");

        builder.setSmallIcon(R.drawable.ic_done_black_24dp);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setShowWhen(true);

        // A null image leaves the notification without a large icon.
        builder.setLargeIcon(image);
        builder.setColor(ContextCompat.getColor(context, R.color.red_90));
        builder.setColorized(true);
        builder.setContentTitle(title);
        builder.setContentText(text);

        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        builder.setGroup(NOTIFICATION_DOWNLOADED_GROUP);
        builder.setContentIntent(DownloadNotification.getPendingIntentApp(context));

        // The cast keeps only the low 32 bits of the millisecond clock; two completions in the
        // same millisecond get the same id, and the second replaces the first.
        int notificationId = (int) System.currentTimeMillis();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, builder.build());
    }
}
