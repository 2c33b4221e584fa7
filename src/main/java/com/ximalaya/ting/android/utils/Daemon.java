package com.ximalaya.ting.android.utils;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * One background thread with a looper, shared by work that must stay off the caller's thread.
 */
public class Daemon {
    private static HandlerThread thread;

    public static synchronized Looper looper() {
        if (thread == null) {
            thread = new HandlerThread("daemon");
            thread.start();
        }
        return thread.getLooper();
    }
}
