package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.ximalaya.ting.android.mountains.pages.main.MainActivity;

/**
 * Notification builders on the app's silent default channel.
 */
public class NotificationChannelUtils {

    public static NotificationCompat.Builder newNotificationBuilder(Context context) {
        return MainActivity.newNotificationBuilder(context);
    }
}
