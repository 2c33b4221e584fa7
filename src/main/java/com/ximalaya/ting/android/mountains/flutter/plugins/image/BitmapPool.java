package com.ximalaya.ting.android.mountains.flutter.plugins.image;

import com.ximalaya.ting.android.mountains.utils.HandleManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One worker thread for bitmap work (texture uploads), and the way back to the main thread.
 */
public class BitmapPool {
    private static final BitmapPool INSTANCE = new BitmapPool();

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static BitmapPool getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        worker.execute(runnable);
    }

    public void post(Runnable runnable) {
        HandleManager.postOnUIThread(runnable);
    }
}
