/*
 * Static helpers over one SharedPreferences file, configure_data, used by AbTest and Configure to
 * persist their caches. Every write goes through apply(), so each call returns before the value
 * reaches disk.
 */
package com.ximalaya.ting.android.configurecenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Use SharedPreferences(configure_data.xml) to cache
 */
public class ConfigCacheUtil {

    public static final String CONFIGURE_DATA_FILE = "configure_data";
    /**
     * The mode depends on the SDK level; below N it adds MODE_MULTI_PROCESS.
     */
    public static final int SHARE_MODEL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? Context.MODE_PRIVATE | 0x0004
            : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS;//multi process

    private static SharedPreferences getInstance(Context context) {
        return context.getSharedPreferences(CONFIGURE_DATA_FILE, SHARE_MODEL);
    }

    /**
     * Save string
     *
     * @param context context
     * @param key     key
     * @param value   value
     */
    public static void saveString(Context context, String key, String value) {
        // A null context or key makes the save a no-op; a null value removes the entry, as
        // SharedPreferences treats it.
        if (context == null || key == null) {
            return;
        }
        SharedPreferences preferences = getInstance(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value).apply();
    }

    /**
     * Get string
     *
     * @param context context
     * @param key     key
     * @return String
     */
    public static String getString(Context context, String key) {
        if (context == null || key == null) {
            // Returns "" rather than null for bad arguments or a missing key, which is why callers
            // test with TextUtils.isEmpty.
            return "";
        }
        SharedPreferences preferences = getInstance(context);
        return preferences.getString(key, "");
    }

    /**
     * Remove item by key
     *
     * @param context context
     */
    public static void removeByKey(Context context, String key) {
        SharedPreferences preferences = getInstance(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key).apply();
    }

    public static void saveLong(Context context, String key, long value) {
        SharedPreferences preferences = getInstance(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        SharedPreferences preferences = getInstance(context);
        // Defaults to 0 when the key is absent.
        return preferences.getLong(key, 0);
    }
}
