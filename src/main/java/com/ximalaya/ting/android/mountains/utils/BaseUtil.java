package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.TypedValue;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.opensdk.auth.handler.XmlySsoHandler;

/**
 * Unit conversions for drawing code.
 */
public class BaseUtil {

    public static int dp2px(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int sp2px(Context context, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Whether the platform's app, which can sign the user in, is installed with a version code
     * above the given one.
     */
    public static boolean isXmlyHigherVersion(int versionCode) {
        try {
            PackageInfo info = MainApplication.getInstance().getPackageManager().getPackageInfo(XmlySsoHandler.SSO_PACKAGE, 0);
            return info.versionCode > versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Bytes as megabytes with two decimals, e.g. 1572864 gives "1.50M". */
    public static String byteToMb(double bytes) {
        return String.format(java.util.Locale.US, "%.2fM", bytes / 1024 / 1024);
    }
}
