/*
 * Context helpers: the cache folder path, the app's version name, and dp-to-pixel conversion.
 */
package com.ximalaya.reactnative.utils;

import android.content.Context;

import java.io.File;

public class AppUtils2 {

    public static String getDefaultCachePath(Context context) {
        return new File(context.getCacheDir(), "xmrn").getAbsolutePath();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
