/*
 * Queues runnables on the main thread's looper; posting never runs them inline, even when called
 * from the main thread.
 */
package com.ximalaya.ting.android.upload.utils;

import android.os.Handler;
import android.os.Looper;

public final class AsyncRun {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AsyncRun() {
    }

    public static void runInMain(Runnable runnable) {
        MAIN.post(runnable);
    }
}
