/*
 * Reads device facts from Build constants and Android system services. Each getter except
 * getWidthAndHeight catches exceptions and falls back to a fixed string ("", "none" or "unknown"),
 * so a missing service or permission does not throw to the caller.
 */
package com.ximalaya.ting.android.xmtrace.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** Device facts sent in the global part of each upload. */
public class DeviceUtils {
    public static final String deviceType = Build.MODEL;
    public static final String manufacturer = Build.MANUFACTURER;
    public static final String os = "android";
    /**
     * Mutable and empty by default; nothing here computes it, so it holds whatever is assigned
     * from outside.
     */
    public static String macAddress = "";

    public static String getCarrierOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? "" : tm.getNetworkOperatorName();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getNetworkMode(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // No active network, or one that is not connected, gives "none"; any connected type
            // other than Wi-Fi counts as "mobile".
            if (info == null || !info.isConnected()) return "none";
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        } catch (Exception e) {
            return "unknown";
        }
    }

    @SuppressWarnings("MissingPermission")
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId throws SecurityException without phone-state permission; the catch below
            // turns that into an empty string.
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIpAdress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    // A 4-byte non-loopback address is an IPv4 address, so this returns the first
                    // IPv4 address in interface enumeration order; IPv6 addresses are skipped, and
                    // no match yields "".
                    if (!a.isLoopbackAddress() && a.getAddress().length == 4) return a.getHostAddress();
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static int[] getWidthAndHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixels from the current display metrics as [width, height]; the values follow the
        // current orientation.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
