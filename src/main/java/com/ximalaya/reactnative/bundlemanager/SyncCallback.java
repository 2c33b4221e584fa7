/*
 * Reports the progress of a single bundle's sync and its final result.
 */
package com.ximalaya.reactnative.bundlemanager;

import com.ximalaya.reactnative.bundlemanager.sync.SyncResult;

public interface SyncCallback {
    void onSyncFinished(String bundleName, boolean success, SyncResult syncResult);

    void onProgress(String bundleName, int progress, long current, long total);
}
