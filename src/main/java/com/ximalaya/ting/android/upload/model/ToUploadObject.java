/*
 * Groups the files of one upload job, tracks their total and finished byte counts, and reports
 * when every file has its server result. Items enter through addUploadItem. As each file finishes,
 * setFileUploadId or setFileUploadUrl is called with that file's uploadKey; it writes the result
 * into the matching item and returns true once no other item is still pending. getTotalSize
 * re-sums sizes from disk, while mHadUploadedFileSize only grows until resetHadUploadedSize clears
 * it. The list-changing and result-recording methods synchronize on the instance.
 */
package com.ximalaya.ting.android.upload.model;

import android.text.TextUtils;

import com.ximalaya.ting.android.upload.common.UploadType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ToUploadObject implements IToUploadObject {

    private volatile List<UploadItem> mUploadItems;
    private volatile long mTotalSize;
    private volatile long mHadUploadedFileSize;
    private String uploadHost;

    @Override
    public boolean setUploadResponse(JSONObject jsonObject) {
        // Always returns false without reading the JSON, so nothing from the response is kept
        // here.
        return false;
    }

    @Override
    public synchronized long getTotalSize() {
        if (mUploadItems == null || mUploadItems.size() == 0) {
            return 0;
        }
        // Recomputes from scratch instead of reusing the running total built in addUploadItem,
        // because each getFileSize call re-reads the length from disk and a missing file now
        // counts as 0.
        mTotalSize = 0;
        for (UploadItem item : mUploadItems) {
            long fileSize = item.getFileSize();
            mTotalSize += fileSize;
        }
        return mTotalSize;
    }

    @Override
    public boolean isUploadMyItem(String remoteUploadKey) {
        if (mUploadItems == null || mUploadItems.size() == 0) {
            return false;
        }
        for (UploadItem item : mUploadItems) {
            if (item.getUploadKey().equals(remoteUploadKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<UploadItem> getUploadItems() {
        return mUploadItems;
    }

    @Override
    public synchronized void addUploadItem(UploadItem uploadItem) {
        if (null == mUploadItems) {
            mUploadItems = new ArrayList<>();
        }
        // UploadItem does not override equals, so contains compares references: the same object
        // added twice is ignored, but two objects for the same path are both kept.
        if (!mUploadItems.contains(uploadItem)) {
            mUploadItems.add(uploadItem);
            long fileSize = uploadItem.getFileSize();
            mTotalSize += fileSize;
            // 把认为是已经上传完的文件大小算进去吧
            if (uploadItem.getUploadId() != 0) {
                mHadUploadedFileSize += fileSize;
            }
        }
    }

    @Override
    public synchronized boolean setFileUploadId(String uploadKey, long uploadId, float duration) {
        boolean allItemFinished = true;
        // An empty list or an uploadId of 0 or less records nothing, and the method reports not
        // finished.
        if (mUploadItems != null && mUploadItems.size() != 0 && uploadId > 0) {
            for (UploadItem item : mUploadItems) {
                if (item.getUploadKey().equals(uploadKey)) {
                    item.setUploadId(uploadId);
                    item.setDuration(duration);
                    mHadUploadedFileSize += item.getFileSize();
                } else if (item.getUploadId() == 0) {
                    allItemFinished = false;
                }
            }
        } else {
            allItemFinished = false;
        }
        return allItemFinished;
    }

    @Override
    public String getUploadHost() {
        return uploadHost;
    }

    @Override
    public void setUploadHost(String uploadHost) {
        this.uploadHost = uploadHost;
    }

    @Override
    public synchronized boolean setFileUploadUrl(String uploadKey, String fileUrl, long uploadId, float duration) {
        boolean allItemFinished = true;
        if (mUploadItems != null && mUploadItems.size() != 0) {
            // Same pass as setFileUploadId, but the uploadId is stored even when it is 0, and
            // whether other items are done depends on their type via isItemDownloaded.
            for (UploadItem item : mUploadItems) {
                if (item.getUploadKey().equals(uploadKey)) {
                    item.setFileUrl(fileUrl);
                    item.setUploadId(uploadId);
                    item.setDuration(duration);
                    mHadUploadedFileSize += item.getFileSize();
                } else {
                    if (!isItemDownloaded(item)) {
                        allItemFinished = false;
                    }
                }
            }
        } else {
            allItemFinished = false;
        }
        return allItemFinished;
    }

    /**
     * An audio item is done once it has a non-zero uploadId; every other type needs a non-empty
     * fileUrl. Example: an image with id 9 but no URL is still pending.
     */
    public boolean isItemDownloaded(UploadItem item) {
        if (UploadType.audio.getName().equals(item.getUploadType())) {
            if (item.getUploadId() == 0) {
                return false;
            }
        } else {
            if (TextUtils.isEmpty(item.getFileUrl())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized long getHadUploadedSize() {
        return mHadUploadedFileSize;
    }

    @Override
    public void resetHadUploadedSize() {
        // Clears only the counter; items keep their uploadId and fileUrl, and later setFile* or
        // addUploadItem calls add sizes again.
        if (mHadUploadedFileSize != 0) {
            mHadUploadedFileSize = 0;
        }
    }

    @Override
    public UploadItem getUploadItem(String uploadKey) {
        // Returns null for an empty list or no match; uploadKey must be non-null because equals is
        // called on it.
        if (mUploadItems == null || mUploadItems.size() == 0) {
            return null;
        }
        for (UploadItem item : mUploadItems) {
            if (uploadKey.equals(item.getUploadKey())) {
                return item;
            }
        }
        return null;
    }
}
