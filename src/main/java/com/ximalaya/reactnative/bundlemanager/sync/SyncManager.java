/*
 * Runs bundle syncs one at a time on a single worker thread. A priority queue puts tasks that
 * callers wait for ahead of background ones. For each task, syncNow skips the bundle when an
 * identical available bundle is stored. Otherwise it obtains a file, either from the assets or by
 * download, hands it to BundleManager.installBundle, deletes the file, and maps each outcome to a
 * SyncResult code that is reported to the callback.
 */
package com.ximalaya.reactnative.bundlemanager.sync;

import com.ximalaya.reactnative.ReactNativeEnvironment;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundle.LocalBundle;
import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.bundlemanager.SyncCallback;
import com.ximalaya.reactnative.utils.FileUtils2;
import com.ximalaya.reactnative.utils.IoUtils;
import com.ximalaya.reactnative.utils.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Brings bundles into the store one at a time: a preset bundle is copied out of the assets, any
 * other is downloaded from its url; both are then installed and saved. Tasks someone waits for
 * run before background ones.
 */
public class SyncManager {
    /**
     * PriorityTaskComparator orders tasks by this value, lowest first, so a waited task jumps
     * ahead of any queued background task but never preempts the one already running.
     */
    private static final int PRIORITY_WAITED = 0;
    private static final int PRIORITY_BACKGROUND = 1;

    /**
     * With exactly one thread, no two syncs or installs ever overlap. Extra work waits in the
     * unbounded priority queue, whose initial capacity is 11.
     */
    @SuppressWarnings("unchecked")
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(11, new PriorityTaskComparator()));

    private SyncManager() {
        // Lets the single thread die after 30 seconds with no work. The next execute call starts a
        // new one.
        executor.allowCoreThreadTimeOut(true);
    }

    public static SyncManager getInstance() {
        return Holder.INSTANCE;
    }

    public void sync(final Bundle2 bundle, final SyncCallback callback, boolean priority) {
        // A true argument maps to 0 (waited) and false to 1 (background).
        final PriorityTask.PriorityInfo info = new PriorityTask.PriorityInfo(priority ? PRIORITY_WAITED : PRIORITY_BACKGROUND);
        executor.execute(new PriorityTask() {
            @Override
            public PriorityInfo getPriorityInfo() {
                return info;
            }

            @Override
            public void run() {
                // A null bundle never reaches syncNow. The callback still fires, with a null name
                // and NOT_FOUND.
                int code = bundle == null ? SyncResult.NOT_FOUND : syncNow(bundle, callback);
                if (callback != null) {
                    callback.onSyncFinished(bundle == null ? null : bundle.getBundleName(),
                            code == SyncResult.SUCCESS, new SyncResult(code));
                }
            }
        });
    }

    /**
     * Queues in the background each bundle of the list that is newer than the stored one.
     */
    public void syncBundles(List<Bundle2> bundles) {
        BundleManager manager = BundleManager.getInstance();
        for (Bundle2 bundle : bundles) {
            // A base bundle is compared with the stored base bundle, because that bundle is not
            // found by name. Every other bundle is compared with the stored bundle of the same
            // name.
            Bundle2 stored = bundle instanceof BaseBundle2 ? manager.getBaseBundle() : manager.findBundle(bundle.getBundleName());
            // Bundles that are missing from the store, or newer than the stored copy, are queued
            // with no callback. Equal or older ones are skipped.
            if (stored == null || bundle.isNewerThan(stored)) {
                sync(bundle, null, false);
            }
        }
    }

    private int syncNow(final Bundle2 bundle, final SyncCallback callback) {
        Bundle2 stored = BundleManager.getInstance().findBundle(bundle.getBundleName());
        // Returns early only when the stored bundle is the same one and is still usable. A same
        // bundle whose files are broken falls through and is fetched again.
        if (bundle.isSameBundle(stored) && stored.isAvailable()) {
            return SyncResult.SUCCESS;
        }
        File file = null;
        try {
            // LocalBundle content comes from the app's assets. Every other bundle is downloaded
            // from its url.
            if (bundle instanceof LocalBundle) {
                file = copyAsset((LocalBundle) bundle);
            } else {
                file = new BundleDownloader().download(bundle, new BundleDownloader.ProgressListener() {
                    @Override
                    public void onProgress(int percent, long speed, long contentLength) {
                        if (callback != null) {
                            // The byte count is derived from the percent, in long arithmetic. For
                            // example, contentLength 2000000 at 37 percent gives 2000000 * 37 /
                            // 100 = 740000.
                            callback.onProgress(bundle.getBundleName(), percent, contentLength * percent / 100, contentLength);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error("[sync] fail to fetch " + bundle.getBundleName(), e);
            // A fetch failure returns before the install try, so this path skips that try's
            // delete. BundleDownloader deletes its own partial file on failure.
            return SyncResult.DOWNLOAD_FAILED;
        }
        try {
            // A false result from installBundle gives INSTALL_FAILED. An exception thrown while
            // installing gives STORE_FAILED.
            return BundleManager.getInstance().installBundle(file, bundle) ? SyncResult.SUCCESS : SyncResult.INSTALL_FAILED;
        } catch (Exception e) {
            Logger2.error("[sync] fail to install " + bundle.getBundleName(), e);
            return SyncResult.STORE_FAILED;
        } finally {
            // The fetched temp file is removed whether the install succeeds, fails or throws,
            // because the installed copy lives elsewhere.
            FileUtils2.delete(file);
        }
    }

    private static File copyAsset(LocalBundle bundle) throws Exception {
        // The name is fixed by bundle name and version, so a later copy of the same asset
        // overwrites the earlier temp file.
        File tmp = new File(ReactNativeEnvironment.getApplication().getFileStreamPath("tmp"),
                bundle.getBundleName() + "." + bundle.getVersion() + ".asset");
        tmp.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ReactNativeEnvironment.getApplication().getAssets().open(bundle.getRelativePath());
            out = new FileOutputStream(tmp);
            // The whole asset is read into memory and then written in one call.
            out.write(IoUtils.readStream(in));
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
        return tmp;
    }

    private static class Holder {
        /**
         * The holder class is loaded on the first getInstance call, so the instance and its
         * executor are created lazily and exactly once.
         */
        private static final SyncManager INSTANCE = new SyncManager();
    }
}
