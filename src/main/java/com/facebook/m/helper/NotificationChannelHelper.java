/*
 * Builds the two notification channels used for downloads, one for ongoing transfers and one for
 * finished files. Each getter registers its channel with NotificationManager before returning it,
 * so a caller can use the channel's id at once.
 */
package com.facebook.m.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.playtv.hd.movies.R;

/**
 * Creates the notification channels; creating one that exists again only returns it.
 */
@RequiresApi(Build.VERSION_CODES.O)
public class NotificationChannelHelper {

    public static NotificationChannel getNotificationChannelDownloading(Context context) {
        // Low importance: progress updates make no sound.
        return register(context, new NotificationChannel("downloading", context.getString(R.string.downloading), NotificationManager.IMPORTANCE_LOW));
    }

    public static NotificationChannel getNotificationChannelDownloaded(Context context) {
        // Default importance lets the finished-download notice make sound, unlike the silent
        // progress channel.
        return register(context, new NotificationChannel("downloaded", context.getString(R.string.video_downloaded), NotificationManager.IMPORTANCE_DEFAULT));
    }

    private static NotificationChannel register(Context context, NotificationChannel channel) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return channel;
    }
}
