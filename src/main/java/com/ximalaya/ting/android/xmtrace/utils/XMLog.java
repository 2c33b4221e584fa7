package com.ximalaya.ting.android.xmtrace.utils;

import android.util.Log;

/** Tracer log, written only while the tracer is in debug or log mode. */
public class XMLog {
    public static boolean enable = false;

    public static void d(String tag, String msg) {
        if (enable) Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (enable) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (enable) Log.e(tag, String.valueOf(msg));
    }
}
