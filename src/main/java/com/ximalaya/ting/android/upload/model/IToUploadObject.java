/*
 * Contract for the state of an upload job. It holds the job's items and the host they go to. It
 * takes the upload ids or addresses set for each upload key. It also keeps an uploaded-size
 * counter that can be reset.
 */
package com.ximalaya.ting.android.upload.model;

import java.util.List;

import org.json.JSONObject;

/**
 * One upload job: its files and what the server answered for them.
 */
public interface IToUploadObject {
    boolean setUploadResponse(JSONObject jsonObject);

    long getTotalSize();

    boolean isUploadMyItem(String remoteUploadKey);

    List<UploadItem> getUploadItems();

    void addUploadItem(UploadItem uploadItem);

    boolean setFileUploadId(String uploadKey, long uploadId, float duration);

    String getUploadHost();

    void setUploadHost(String uploadHost);

    boolean setFileUploadUrl(String uploadKey, String fileUrl, long uploadId, float duration);

    long getHadUploadedSize();

    void resetHadUploadedSize();

    UploadItem getUploadItem(String uploadKey);
}
