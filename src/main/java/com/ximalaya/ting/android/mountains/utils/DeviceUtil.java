package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ximalaya.ting.android.encryptservice.DeviceTokenUtil;
import com.ximalaya.ting.android.mountains.MainApplication;

/**
 * Facts about the device and the installed app, read from the running application.
 */
public class DeviceUtil {
    private static DisplayMetrics metrics() {
        return MainApplication.getInstance().getResources().getDisplayMetrics();
    }

    public static int screenWidth() {
        return metrics().widthPixels;
    }

    public static int screenHeight() {
        return metrics().heightPixels;
    }

    /** The density as text, e.g. "2.75". */
    public static String dpi() {
        return String.valueOf(metrics().density);
    }

    public static String deviceBrand() {
        return Build.BRAND;
    }

    public static String getManufacturerName() {
        return Build.MANUFACTURER;
    }

    public static String deviceModel() {
        return Build.MODEL;
    }

    public static String osVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String versionName() {
        return getVersionName(MainApplication.getInstance());
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The app's version name, "" if it cannot be read. */
    public static String getVersionName() {
        return getVersionName(MainApplication.getInstance());
    }

    /** The device id (XID) of the encrypt library. */
    public static String getDeviceToken(Context context) {
        return DeviceTokenUtil.getDeviceToken(context);
    }
}
