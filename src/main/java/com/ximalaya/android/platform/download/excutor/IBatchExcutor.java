package com.ximalaya.android.platform.download.excutor;

import com.ximalaya.android.platform.download.outerInterface.IDownloadStatusListener;

/**
 * Operates the downloads of several records at once; the batch listener hears each of them.
 */
public interface IBatchExcutor {

    void setBatchListener(IDownloadStatusListener listener);

    void start();
}
