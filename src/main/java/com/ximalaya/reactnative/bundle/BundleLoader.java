/*
 * Decides how to open a bundle by name and reports each outcome through LoaderCallback.onResult as
 * a numeric state code. It tries the cached bundle first, then the installed local bundle.
 * Otherwise it syncs, either through BundleManager when an asset copy exists, or through
 * SyncManager once the remote entry is in memory, registering a server listener to wait for it if
 * needed. SyncManager results are posted to the main-thread handler created in load, so load must
 * run before any sync path. When local loading has not been abandoned, a failed sync can fall back
 * to a usable local bundle with state 32768.
 */
package com.ximalaya.reactnative.bundle;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.bundlemanager.SyncCallback;
import com.ximalaya.reactnative.bundlemanager.sync.SyncManager;
import com.ximalaya.reactnative.bundlemanager.sync.SyncResult;
import com.ximalaya.reactnative.services.config.ConfigCallback;
import com.ximalaya.reactnative.utils.HandlerUtils;
import com.ximalaya.reactnative.utils.Logger2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BundleLoader {
    private BundleManager bundleManager;
    /**
     * Recreated on every load call; syncAndLoad posts progress and results through it.
     */
    private Handler mainHandler;

    public BundleLoader() {
        bundleManager = BundleManager.getInstance();
    }

    /**
     * Cached and local hits call the callback before load returns. Sync outcomes arrive later,
     * posted through the main handler for SyncManager results, or called directly from the
     * BundleManager and config callbacks.
     */
    public void load(String bundleName, final LoaderCallback callback) {
        mainHandler = new Handler(Looper.getMainLooper());

        if (TextUtils.isEmpty(bundleName)) {
            throw new IllegalArgumentException("bundle name cannot be null");
        }

        boolean loadFromLocal = true;
        // All three lookups run before the cache check, so they happen even when the cached bundle
        // is returned.
        final Bundle2 localBundle = bundleManager.findBundle(bundleName);
        Bundle2 memoryBundle = bundleManager.findMemoryBundle(bundleName);
        Bundle2 assetBundle = bundleManager.findAssetBundle(bundleName);


        // An available cached bundle is returned at once with state 1. A broken one is removed and
        // local loading is abandoned, so only a sync without a fallback can follow.
        if (bundleManager.isCached(bundleName)) {
            Logger2.debug("组件已经打开过!");
            Bundle2 cachedBundle = bundleManager.getCachedBundle(bundleName);
            if (cachedBundle.isAvailable()) {
                Logger2.debug("bundle存在直接进入！");
                callback.onResult(cachedBundle, 1, -1, -1, -1);
                return;
            } else {

                Logger2.debug("bundle文件损坏了，删除本地组件，重新下载组件包！");
                bundleManager.removeBundle(bundleName);
                loadFromLocal = false;
            }
        }

        Bundle2 loadBundle = null;

        if (loadFromLocal) {
            if (localBundle != null) {
                Logger2.debug("组件没有打开过且没有正在同步操作!");
                // An available installed bundle is cached and returned with state 1. An
                // unavailable one is removed and the sync path follows with no fallback.
                if (localBundle.isAvailable()) {
                    Logger2.debug("组件本地存在，直接进入组件" + localBundle.getFilePath());
                    loadBundle = localBundle;
                    bundleManager.cacheBundle(loadBundle);
                    callback.onResult(loadBundle, 1, -1, -1, -1);
                    return;
                } else {
                    Logger2.debug("bundle文件损坏了，删除本地组件，重新下载组件包！");
                    bundleManager.removeBundle(bundleName);
                    loadFromLocal = false;
                }
            } else if (memoryBundle == null || memoryBundle.isSameBundle(loadBundle)) {
                // With an asset copy, syncBundle runs and, on success, the newly found bundle is
                // cached and returned with 1; otherwise loadOrSync runs with no fallback. Without
                // an asset copy, control falls through to loadOrSync below.
                if (assetBundle != null) {

                    bundleManager.syncBundle(bundleName, new SyncCallback() {
                        @Override
                        public void onSyncFinished(String bundleName, boolean result,
                                                SyncResult syncResult) {
                            if (result) {
                                Bundle2 localBundle = bundleManager.findBundle(bundleName);
                                if (localBundle != null) {
                                    bundleManager.cacheBundle(localBundle);
                                    callback.onResult(localBundle, 1, -1, -1, -1);
                                    return;
                                }
                            }

                            loadOrSync(bundleName, callback, null);
                        }

                        @Override
                        public void onProgress(String bundleName,
                                                      int progress, long current, long total) {

                        }
                    });

                    return;
                }
            } else {
                // Reached when a memory bundle exists; because loadBundle is null here, the first
                // branch is always taken and reports state 2 with zero progress, after which
                // loadOrSync still runs.
                if (loadBundle == null || memoryBundle.isForce()) {
                    callback.onResult(null, 2, 0, 0, 0);
                } else if (loadBundle.isAvailable()) {
                    Logger2.debug("有历史版本可以直接进入历史版本!");
                    callback.onResult(loadBundle, 512, 0, 0, 0);
                } else {
                    loadBundle = null;
                }
            }
        }

        // Guarantees that no fallback bundle is passed on once local loading was abandoned.
        if (!loadFromLocal) {
            loadBundle = null;
        }

        loadOrSync(bundleName, callback, loadBundle);
    }

    /**
     * If the remote entry is already in memory, the sync starts at once; otherwise it waits for
     * the server config. On success it reports state 4 and then syncs. On failure it returns the
     * local bundle with 32768 if that bundle is available, else null with 128.
     */
    private void loadOrSync(String bundleName, LoaderCallback callback, Bundle2 localBundle) {
        if (BundleManager.getInstance().findMemoryBundle(bundleName) != null) {
            syncAndLoad(bundleName, callback, localBundle);
        } else {
            BundleManager.getInstance().registerServerListener(new ConfigCallback() {

                @Override
                public void onResult(boolean success) {
                    if (success) {
                        callback.onResult(null, 4, 0, 0, 0);
                        syncAndLoad(bundleName, callback, localBundle);
                    } else {
                        Logger2.debug("同步失败了");
                        if (localBundle != null && localBundle.isAvailable()) {
                            callback.onResult(localBundle, 32768,
                                    -1, -1, -1);
                        } else {
                            callback.onResult(null, 128,
                                    -1, -1, -1);
                        }
                    }
                }
            });
        }
    }

    private void syncAndLoad(String bundleName, LoaderCallback callback,
                                   final Bundle2 localBundle) {
        // Reports state 32, the same code as a server failure, when no remote entry exists even
        // after the config arrived.
        Bundle2 remoteBundle = BundleManager.getInstance().findMemoryBundle(bundleName);
        if (remoteBundle == null) {
            callback.onResult(null, 32,
                    -1, -1, -1);
            return;
        }

        SyncManager.getInstance().sync(remoteBundle, new SyncCallback() {
            @Override
            public void onProgress(String bundleName,
                                      final int progress, final long current, final long totalBytes) {
                Logger2.debug("bundle: " + bundleName + " 进度同步: progress:" + progress + " totalBytes:" + totalBytes);
                // Progress is delivered as state 2 with percent, bytes done and total bytes, on
                // the main thread.
                HandlerUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null, 2, progress, current, totalBytes);
                    }
                }, mainHandler);


            }

            @Override
            public void onSyncFinished(String bundleName,
                                     boolean isSuccess, final SyncResult syncResult) {

                if (isSuccess) {
                    // The bundle is looked up again after a successful sync: if missing the state
                    // is 256, if present but unavailable it is 8, and if usable it is cached and
                    // returned with 1.
                    final Bundle2 bundle2 = bundleManager.findBundle(bundleName);
                    if (bundle2 == null) {
                        Logger2.debug("同步完成,返回成功，但未找到组件包");
                        HandlerUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(null, 256,
                                        -1, -1, -1);
                            }
                        }, mainHandler);

                        return;
                    }
                    if (!bundle2.isAvailable()) {
                        Logger2.debug("同步完成,bundle 入口丢失");
                        HandlerUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(null, 8,
                                        -1, -1, -1);
                            }
                        }, mainHandler);

                    } else {
                        Logger2.debug("同步完成,bundle 正常");
                        bundleManager.cacheBundle(bundle2);
                        HandlerUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(bundle2, 1,
                                        -1, -1, -1);
                            }
                        }, mainHandler);
                    }
                } else {
                    HandlerUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            int errorState;
                            // Example: INSTALL_FAILED maps to 4096, but with an available local
                            // bundle the callback gets that bundle and 32768 instead. RETRY always
                            // ends as 16384 with no bundle, even when a local one exists.
                            switch (syncResult.getCode()) {
                                case SyncResult.DOWNLOAD_FAILED:
                                    errorState = 1024;
                                    break;
                                case SyncResult.RETRY:
                                    Logger2.debug("同步失败了，准备重试");
                                    errorState = 16384;
                                    break;
                                case SyncResult.INSTALL_FAILED:
                                case SyncResult.STORE_FAILED:
                                    Logger2.debug("同步失败了");
                                    errorState = 4096;
                                    break;
                                case SyncResult.NOT_FOUND:
                                    errorState = 64;
                                    break;
                                case SyncResult.SERVER_FAILED:
                                    errorState = 32;
                                    break;
                                default:
                                    Logger2.debug("同步失败了 default");
                                    errorState = 256;
                                    break;

                            }

                            // fall back to the local bundle unless a retry is pending
                            if (errorState != 16384 && localBundle != null && localBundle.isAvailable()) {
                                callback.onResult(localBundle, 32768,
                                        -1, -1, -1);
                            } else {
                                callback.onResult(null, errorState,
                                        -1, -1, -1);
                            }
                        }
                    }, mainHandler);
                }
            }
        }, true);
    }

    // load state values passed to LoaderCallback
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoaderState {
    }

    /**
     * bundle is non-null only for states 1, 512 and 32768; progress, current and totalBytes carry
     * real values only for sync progress (state 2) and are otherwise -1 or 0.
     */
    public interface LoaderCallback {
        void onResult(Bundle2 bundle, int state,
                      int progress, long current, long totalBytes);
    }
}
