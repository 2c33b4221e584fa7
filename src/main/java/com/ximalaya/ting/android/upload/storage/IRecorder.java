package com.ximalaya.ting.android.upload.storage;

import com.ximalaya.ting.android.upload.model.UploadFileRecord;

/**
 * Keeps the resume records of uploads, by key.
 */
public interface IRecorder {
    void set(String key, UploadFileRecord uploadRecord);

    UploadFileRecord get(String key);

    void del(String key);
}
