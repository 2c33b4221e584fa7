/*
 * Hooks a client supplies to the downloader: a fallback URL for records without one, callbacks
 * before and after each task, and the library's security-link builder.
 */
package com.ximalaya.android.platform.download.outerInterface;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.download.SecurityLinkCreator;
import com.liulishuo.filedownloader.exception.SecurityLinkDownloadHttpException;
import com.ximalaya.android.platform.download.bean.DownloadRecord;

public interface IDownloadInterceptor extends SecurityLinkCreator.ISecurityLinkBuilder {

    String fakeUrl(DownloadRecord record);

    void beforeDownload(BaseDownloadTask task);

    void afterDownload(BaseDownloadTask task);

    @Override
    String linkBuilder(String url) throws SecurityLinkDownloadHttpException;
}
