/*
 * Wraps one preferences file with typed getters and setters. Each setter commits through apply(),
 * which is asynchronous. The static getInstance shares one wrapper over the SDK's default file
 * across the process. The public constructor makes an uncached wrapper over any named file.
 */
package com.ximalaya.ting.android.opensdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named preferences of the open SDK; getInstance() uses the SDK's own file.
 */
public class SharedPreferencesUtil {
    /**
     * The file name used by getInstance.
     */
    private static final String DEFAULT_NAME = "opensdk_preferences";
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile SharedPreferencesUtil sInstance;

    private final SharedPreferences mPreferences;

    /**
     * Each call makes a new wrapper; the Android framework caches the SharedPreferences object
     * behind a given name.
     */
    public SharedPreferencesUtil(Context context, String name) {
        mPreferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static SharedPreferencesUtil getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SharedPreferencesUtil.class) {
                if (sInstance == null) {
                    sInstance = new SharedPreferencesUtil(context, DEFAULT_NAME);
                }
            }
        }
        return sInstance;
    }

    public SharedPreferences getSettings() {
        return mPreferences;
    }

    public String getString(String key) {
        // Gives null for a missing key.
        return mPreferences.getString(key, null);
    }

    public void saveString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void saveInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        // Gives 0 for a missing key, with no way to pass another default.
        return mPreferences.getLong(key, 0L);
    }

    public void saveLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void saveBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Removing a key that is absent does nothing.
     */
    public void removeByKey(String key) {
        mPreferences.edit().remove(key).apply();
    }
}
