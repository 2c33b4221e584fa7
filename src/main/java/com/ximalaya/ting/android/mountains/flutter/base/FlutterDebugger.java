/*
 * Gated debug logging: log goes through one private instance to print, which writes at error level
 * under a fixed tag only while isDebug is true.
 */
package com.ximalaya.ting.android.mountains.flutter.base;

import android.util.Log;

public class FlutterDebugger {

    private static final FlutterDebugger DEBUG = new FlutterDebugger();
    private static final String TAG = "FlutterDebug#";

    private FlutterDebugger() {
    }

    private static void print(String msg) {
        if (isDebug())
            Log.e(TAG, msg);
    }

    public static void log(String msg) {
        DEBUG.print(msg);
    }

    /**
     * Always returns false, so every log call currently writes nothing.
     */
    private static boolean isDebug() {
        return false;
    }
}
