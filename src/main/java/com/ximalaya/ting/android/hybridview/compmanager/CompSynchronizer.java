/*
 * Declares only the listener through which component sync reports progress with sizes, and then a
 * final success flag with its result.
 */
package com.ximalaya.ting.android.hybridview.compmanager;

import com.ximalaya.ting.android.hybridview.compmanager.sync.SyncResult;

public interface CompSynchronizer {

    interface SyncListener {
        void onSyncComplete(String compID, boolean success, SyncResult syncResult);

        void onSyncProgressChanged(String compID, int progress, long downloadTotalSize, long fileSizeTotal);
    }
}
