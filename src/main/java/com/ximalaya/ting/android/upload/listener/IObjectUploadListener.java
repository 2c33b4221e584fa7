/*
 * Callbacks that follow one upload job through start, progress, the completion of single items,
 * and the completion or failure of the whole job.
 */
package com.ximalaya.ting.android.upload.listener;

import com.ximalaya.ting.android.upload.model.IToUploadObject;
import com.ximalaya.ting.android.upload.model.UploadItem;

/**
 * Upload events of ObjectUploadManager, delivered on the main thread.
 */
public interface IObjectUploadListener {
    void onUploadStart(IToUploadObject objectToUpload);

    void onUploadProgress(IToUploadObject objectToUpload, int uploadPercent);

    /**
     * Reports one finished UploadItem of the job; onUploadFinish covers the job as a whole.
     */
    void onItemUploadFinish(IToUploadObject objectToUpload, UploadItem uploadItem);

    void onUploadFinish(IToUploadObject objectToUpload);

    /**
     * Carries a numeric code and a message for the failure.
     */
    void onUploadError(IToUploadObject objectToUpload, int errorCode, String errorMessage);
}
