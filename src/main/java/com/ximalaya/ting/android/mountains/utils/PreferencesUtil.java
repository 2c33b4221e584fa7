/*
 * Static get and put of strings and ints in the app's default SharedPreferences, opened once when
 * the class loads. Every put uses commit, which writes synchronously and blocks the caller until
 * the write finishes.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ximalaya.ting.android.mountains.MainApplication;

public class PreferencesUtil {

    private static SharedPreferences mPreferences;

    static {
        // This runs at class load, so MainApplication.getInstance() must already return the
        // application before the first use.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
    }

    public static String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public static int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }
}
