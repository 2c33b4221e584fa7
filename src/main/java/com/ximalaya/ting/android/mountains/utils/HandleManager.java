package com.ximalaya.ting.android.mountains.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * The main thread's handler: posts work to the UI thread from any thread.
 */
public class HandleManager {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static Handler obtainMainHandler() {
        return sMainHandler;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Always posted, so the runnable runs after the current main-thread work even when called on
     * the main thread.
     */
    public static void postOnUIThread(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    public static void postOnUIThreadDelay(Runnable runnable, long delayMillis) {
        sMainHandler.postDelayed(runnable, delayMillis);
    }
}
