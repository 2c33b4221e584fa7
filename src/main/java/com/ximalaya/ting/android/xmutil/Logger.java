/*
 * Gates every log call on the static isDebug switch. Each method passes the message through
 * String.valueOf, so a null message is written as "null" instead of being rejected by Log.
 */
package com.ximalaya.ting.android.xmutil;

import android.util.Log;

/** The app's log, written only while {@link #isDebug} is on. */
public class Logger {
    public static boolean isDebug = false;
    private static final String TAG = "Logger";

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (isDebug) Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (isDebug) Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        if (isDebug) Log.e(tag, String.valueOf(msg), t);
    }

    /**
     * Takes any object and logs it at info level under the fixed TAG.
     */
    public static void log(Object msg) {
        if (isDebug) Log.i(TAG, String.valueOf(msg));
    }
}
