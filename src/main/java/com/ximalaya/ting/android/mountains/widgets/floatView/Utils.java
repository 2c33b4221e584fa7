/*
 * Screen measurement helpers for the float view code, read through the Application stored in
 * FloatViewManager.application, which must be set first. The status bar and navigation bar heights
 * come from the platform's dimen resources looked up by name, and each helper falls back to 0 or
 * -1 when a value cannot be read.
 */
package com.ximalaya.ting.android.mountains.widgets.floatView;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.ximalaya.ting.android.mountains.utils.BuildProperties;

public class Utils {

    /**
     * get statusBar height
     */
    public static int getStatusBarHeight() {
        Context ctx = FloatViewManager.application.getApplicationContext();
        int statusBarHeight = 0;
        // getIdentifier returns 0 when the name is not found, so the height stays 0 on systems
        // without this resource.
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = ctx.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * get screen width pixels use DisplayMetrics
     */
    public static int getScreenWidth() {
        // -1 marks a failed read, so callers can tell it apart from a real width.
        int widthPixels = -1;
        Context context = FloatViewManager.application.getApplicationContext();
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            widthPixels = dm.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return widthPixels;
    }


    /**
     * get screen height pixels use DisplayMetrics
     */
    public static int getScreenHeight() {
        // Uses the same -1 fallback as getScreenWidth when the metrics cannot be read.
        int heightPixels = -1;
        Context context = FloatViewManager.application.getApplicationContext();
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            heightPixels = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return heightPixels;
    }

    /**
     * navigation bar height to add on MIUI when force_fsg_nav_bar is set (or below API 17), else 0
     */
    public static int getMiSupplementHeight(Context context) {
        int suppleHeight = 0;
        if (BuildProperties.isMIUI()) {
            // The order here matters. Settings.Global exists only from API 17, and the
            // short-circuit of || keeps older devices from reaching it; on those devices the
            // navigation bar height is added without checking the setting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || Settings.Global.getInt(context.getContentResolver(), "force_fsg_nav_bar", 0) != 0) {
                Resources resources = context.getResources();
                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    suppleHeight = resources.getDimensionPixelSize(resourceId);
                }
            }
        }
        return suppleHeight;
    }
}
