/*
 * Receives the bytes written so far and the total, from CountingRequestBody's sink.
 */
package com.ximalaya.ting.android.upload.http;

public interface IProgressHandler {
    void onProgress(long bytesWritten, long totalSize);
}
