package com.ximalaya.android.platform.download.excutor;

import com.ximalaya.android.platform.download.outerInterface.IDownloadStatusListener;

/**
 * Operates one download: start (returns the task id, or -1 when nothing was started), pause,
 * delete (the files and the record), and the status listener that hears its callbacks.
 */
public interface IExcutor {

    boolean isAlreadyExecuted();

    void setListener(IDownloadStatusListener listener);

    void removeListener();

    int start();

    boolean pause();

    boolean delete();
}
