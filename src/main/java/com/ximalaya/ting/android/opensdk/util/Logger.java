/*
 * Logs errors through Android's Log; a null message logs as "null".
 */
package com.ximalaya.ting.android.opensdk.util;

import android.util.Log;

/**
 * The open SDK's log.
 */
public class Logger {
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
