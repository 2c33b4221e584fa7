package com.ximalaya.ting.android.opensdk.player.appnotification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Builds the SDK's notifications.
 */
public class XmNotificationCreater {

    /** Gives the builder the app's icon as its small icon. */
    public static NotificationCompat.Builder setSmallIcon(Context context, NotificationCompat.Builder builder) {
        return builder.setSmallIcon(context.getApplicationInfo().icon);
    }
}
