package com.ximalaya.reactnative.utils;

import android.util.Log;

import com.ximalaya.reactnative.ReactNativeEnvironment;

/**
 * Log lines of the container under one tag; debug and info lines only when logging is enabled.
 */
public class Logger2 {
    private static final String TAG = "XMRN";

    public static void log(String msg) {
        if (ReactNativeEnvironment.isLogEnabled()) {
            Log.d(TAG, msg);
        }
    }

    public static void debug(String msg) {
        log(msg);
    }

    public static void info(String msg) {
        if (ReactNativeEnvironment.isLogEnabled()) {
            Log.i(TAG, msg);
        }
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable throwable) {
        Log.e(TAG, msg, throwable);
    }
}
