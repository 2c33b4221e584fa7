package com.ximalaya.ting.android.opensdk.player.appnotification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Builds the player's notifications; setSmallIcon gives a builder the app's icon.
 */
public class XmNotificationCreater {

    public static NotificationCompat.Builder setSmallIcon(Context context, NotificationCompat.Builder builder) {
        int icon = context.getApplicationInfo().icon;
        return builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_media_play);
    }
}
