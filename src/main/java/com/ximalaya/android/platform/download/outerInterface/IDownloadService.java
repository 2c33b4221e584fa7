package com.ximalaya.android.platform.download.outerInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ximalaya.android.platform.download.bean.DownloadRecord;
import com.ximalaya.android.platform.download.excutor.IBatchExcutor;
import com.ximalaya.android.platform.download.excutor.IExcutor;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Configures the download directory and interceptor, starts downloads, and reads or deletes
 * records.
 */
public interface IDownloadService {

    //配置下载目录
    void setDownloadDir(String dir);

    String getDownloadDir();

    void setDownloadInterceptor(IDownloadInterceptor interceptor);

    void removeDownloadInterceptor();

    IExcutor getDownloadExcutor(DownloadRecord record);

    //当前所有可操作下载进度的下载执行器
    List<IExcutor> getAllDownload();

    /**
     * 下载指定下载任务
     *
     * @param listener 用于监听指定下载任务的下载状态
     * @param records 要下载的下载任务
     * @return 下载任务的执行器。可以返回用于操作下载任务。如获取下载进度，下载状态重置等
     */
    IBatchExcutor download(@Nullable IDownloadStatusListener listener, DownloadRecord... records);

    /**
     * Like the overload above, with an explicit startNow flag. The listener may be null, and one
     * executor is returned for all the records.
     */
    IBatchExcutor download(boolean startNow, @Nullable IDownloadStatusListener listener, DownloadRecord... records);

    //通过id获取
    DownloadRecord getRecord(@Nonnull long resourceId);

    //所有下载记录
    List<DownloadRecord> getAllRecord();

    void deleteRecord(@NonNull long resourceId);

    void deleteAllRecord();
}
