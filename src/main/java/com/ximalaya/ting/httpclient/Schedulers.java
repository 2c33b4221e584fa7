package com.ximalaya.ting.httpclient;

import android.os.Handler;
import android.os.Looper;

/**
 * Dispatchers for callbacks; the default one runs them on the main thread.
 */
public class Schedulers {
    private static final Dispatcher MAIN = new Dispatcher() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void post(RequestTask task) {
            handler.post(task);
        }
    };

    public static Dispatcher defaultScheduler() {
        return MAIN;
    }
}
