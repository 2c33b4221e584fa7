/*
 * Base class with empty methods, so subclasses override only the events they need. SingleExcutor's
 * listener calls them after saving the record; progress receives byte counts only, cancel fires
 * after delete, and that listener never calls blockComplete or retry.
 */
package com.ximalaya.android.platform.download.outerInterface;

import com.ximalaya.android.platform.download.bean.DownloadRecord;

public abstract class IDownloadStatusListener {

    public void cancel(DownloadRecord record) {

    }

    public void pending(DownloadRecord record, int soFarBytes, int totalBytes) {

    }

    public void start(DownloadRecord record) {

    }

    public void connected(DownloadRecord record, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

    }

    public void progress(int soFarBytes, int totalBytes) {

    }

    public void completed(DownloadRecord record) {

    }

    public void paused(DownloadRecord record, int soFarBytes, int totalBytes) {

    }

    public void blockComplete(DownloadRecord record) throws Throwable {

    }

    public void error(DownloadRecord record, Throwable e) {

    }

    public void warn(DownloadRecord record) {

    }

    public void retry(DownloadRecord record, final Throwable ex, final int retryingTimes, final int soFarBytes) {

    }
}
