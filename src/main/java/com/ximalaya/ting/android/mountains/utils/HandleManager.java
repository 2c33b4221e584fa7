package com.ximalaya.ting.android.mountains.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public class HandleManager {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void postOnUIThread(Runnable runnable) {
        MAIN.post(runnable);
    }
}
