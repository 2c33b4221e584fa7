package com.ximalaya.ting.httpclient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A dispatcher that runs callbacks one after another on a background thread, for callers that
 * work on the answer off the main thread.
 */
public class HttpSchedulers {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Dispatcher DEFAULT = new Dispatcher() {
        @Override
        public void post(RequestTask task) {
            EXECUTOR.execute(task);
        }
    };

    public static Dispatcher defaultScheduler() {
        return DEFAULT;
    }
}
