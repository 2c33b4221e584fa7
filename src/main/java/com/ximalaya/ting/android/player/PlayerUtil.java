/*
 * Turns a second count into clock-style text. Also tells whether the device currently has a
 * connected active network.
 */
package com.ximalaya.ting.android.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * Player helpers: time text and the network check.
 */
public class PlayerUtil {

    /**
     * Seconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuring(long seconds) {
        // A negative input prints as "00:00".
        if (seconds < 0) {
            seconds = 0;
        }
        // For 3725 seconds: h = 1, m = 125 % 60 = 2, s = 5, giving "1:02:05".
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        // Below an hour the minutes stay under 60; 59 seconds gives "00:59".
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    public static boolean isConnectNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service counts as no network.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, which also counts as offline.
        return info != null && info.isConnected();
    }
}
