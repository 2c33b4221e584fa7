package com.ximalaya.reactnative.utils;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtils {

    /** Runs at once when already on the handler's thread, else posts. */
    public static void post(Runnable runnable, Handler handler) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (handler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
