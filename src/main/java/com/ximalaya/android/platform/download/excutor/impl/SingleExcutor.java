/*
 * Wraps one FileDownloader task for a single DownloadRecord and copies the task's lifecycle into
 * the stored record and an optional IDownloadStatusListener. An executor is built either from a
 * record, which creates the task and reuses or creates a per-resource listener held weakly in
 * codeListenerMap, or from an existing task whose listener is a DefaultFileDownloadListener.
 * start, pause and delete act on the task. Each listener callback loads the record by resourceId,
 * updates status, progress, size and path under a class-wide lock, then notifies the status
 * listener. The interceptor is a static field read by every listener's monitor hooks.
 */
package com.ximalaya.android.platform.download.excutor.impl;

import android.text.TextUtils;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadMonitor;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.ximalaya.android.platform.download.DownloadService;
import com.ximalaya.android.platform.download.bean.DownloadRecord;
import com.ximalaya.android.platform.download.dao.DownloadRecordDao;
import com.ximalaya.android.platform.download.excutor.IExcutor;
import com.ximalaya.android.platform.download.outerInterface.IDownloadInterceptor;
import com.ximalaya.android.platform.download.outerInterface.IDownloadStatusListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SingleExcutor implements IExcutor{
    private static final String logTag = "SingleExcutor";
    /**
     * Shared by every executor created for the same resourceId through codeListenerMap; stays null
     * when the task constructor receives a listener of another type.
     */
    private DefaultFileDownloadListener listener;

    /**
     * Static, so every listener's onRequestStart and onTaskOver sees the value fetched by the
     * latest record constructor; it keeps its old value when the service is absent.
     */
    private static IDownloadInterceptor interceptor;

    private BaseDownloadTask task;
    private DownloadRecord record;
    private long resourceId;
    private String filePath;

    /**
     * <resourceId, DefaultFileDownloadListener>
     */
    static ConcurrentMap<Long, WeakReference<DefaultFileDownloadListener>> codeListenerMap = new ConcurrentHashMap<>();

    /**
     * With a null record every field stays null, so start returns -1, pause returns false and
     * isAlreadyExecuted returns false.
     */
    public SingleExcutor(DownloadRecord record){
        if(null == record){
            return;
        }

        this.record = record;

        long resourceId = this.record.getId();
        // Weak values let a listener be collected once no task holds it; a cleared reference falls
        // through to the else branch, whose put replaces the stale entry.
        WeakReference<DefaultFileDownloadListener> cachedRef = codeListenerMap.get(resourceId);
        DefaultFileDownloadListener cachedListener = cachedRef != null ? cachedRef.get() : null;
        if (cachedListener != null) {
            listener = cachedListener;
        } else {
            listener = new DefaultFileDownloadListener(codeListenerMap);
            listener.setResourceId(resourceId);
            codeListenerMap.put(resourceId, new WeakReference<>(listener));
        }

        // Equals the record id in both branches, because a cached listener was registered under
        // that same id.
        this.resourceId = listener.getResourceId();

        if (DownloadService.getService() != null) {
            interceptor = DownloadService.getService().getInterceptor();
        }

        String url = null;
        if (interceptor != null) {
            // The interceptor's URL is stored in the service's URL map under the record id cast to
            // int, but only when it is non-empty.
            url = interceptor.fakeUrl(this.record);

            if (!TextUtils.isEmpty(url)) {
                DownloadService.updateUrlMap((int) this.record.getId(),url);
            }
        }

        // The record's own URL wins, and the interceptor URL is used only when the record's is
        // empty. For example, a record URL of "" with fakeUrl returning a non-empty string
        // downloads that string; if both are empty, the task gets an empty or null URL.
        String urlToDownload = TextUtils.isEmpty(this.record.getDownloadUrl())? url:this.record.getDownloadUrl();

        filePath = this.record.getFilePath();

        task = FileDownloader.getImpl()
                .create(urlToDownload)
                .setPath(this.record.getFilePath())
                .setListener(listener);

        // Each record-built executor replaces the global monitor with its own listener, but the
        // interceptor hooks read the static field, so it does not matter which instance receives
        // them.
        FileDownloadMonitor.setGlobalMonitor(listener);
        // Must be set before any callback fires, since the callbacks call downloadDao without a
        // null check.
        listener.setDownloadDao(DownloadService.getService().getDownloadDao());
    }

    /**
     * 根据BaseDownloadTask构建单下载执行器
     * @param task 下载实体
     */
    public SingleExcutor(BaseDownloadTask task){
        // If the task's listener is not a DefaultFileDownloadListener, resourceId stays 0, so the
        // record is looked up with id 0.
        if (null != task) {
            FileDownloadListener taskListener = task.getListener();
            if (null != taskListener && taskListener instanceof DefaultFileDownloadListener) {
                this.listener = (DefaultFileDownloadListener)taskListener;
                this.resourceId = this.listener.getResourceId();
            } else {
                Log.e(logTag, "downlistener should not be empty or other type!!!");
            }

            this.task = task;
            this.filePath = task.getTargetFilePath();
            this.record = DownloadService.getService().getRecord(resourceId);
        }
    }

    @Override
    public boolean isAlreadyExecuted() {
        // False when there is no task; otherwise it follows the library's notion of a finished
        // status.
        return task != null && FileDownloadStatus.isOver(task.getStatus());
    }

    @Override
    public void setListener(IDownloadStatusListener listener) {
        // A null argument is ignored; removeListener is the way to detach the status listener.
        if (null != listener && null != this.listener) this.listener.setStatusListener(listener);
    }

    @Override
    public void removeListener() {
        if (listener != null) {
            listener.removeListener();
        }
    }

    @Override
    public int start() {
        if (null == task) {
            return -1;
        } else {
            if (task.isRunning()) {
                Log.w(logTag, "start: record is downloading");
                return -1;
            }

            if (this.task.getStatus() == FileDownloadStatus.completed) {
                Log.w(logTag, "start: task " + task.getId() + " is complete " + task.getPath());
                return -1;
            }

            int taskId = this.task.getId();
            if (this.task.getStatus() == FileDownloadStatus.paused
                    || this.task.getStatus() == FileDownloadStatus.error) {
                // A paused or failed task must be reused before the library will start it again.
                this.task.reuse();
            }

            // Failures from start are only logged and the id is still returned, so callers cannot
            // detect them from the return value.
            try {
                this.task.start();
            } catch (Exception e) {
                Log.e(logTag, taskId + "=" + e.getMessage());
            }
            return taskId;
        }
    }

    @Override
    public boolean pause() {
        // False with no task; otherwise returns whatever the library's pause reports.
        return this.task != null && this.task.pause();
    }

    @Override
    public boolean delete() {
        // Returns false in every path, whether or not the files were removed.
        if (task != null) {
            // When the downloader cannot clear the task, delete the target and temp files by hand
            boolean clearResult = FileDownloader.getImpl().clear(task.getId(), task.getTargetFilePath());
            // In the fallback, clearResult ends as the result of the last delete attempted. If
            // neither the target nor its ".temp" file exists, it stays false and no cancel
            // callback is sent.
            if (!clearResult) {
                String path = task.getTargetFilePath();
                File file = new File(path);
                File tmpFile = new File(path + ".temp");

                if (file.exists()) {
                    clearResult = file.delete();
                }

                if (tmpFile.exists()) {
                    clearResult = tmpFile.delete();
                }
                if (clearResult) {
                    if (listener.statusListener != null) {
                        listener.statusListener.cancel(record);
                    }
                }
            } else {
                if (listener.statusListener != null) {
                    listener.statusListener.cancel(record);
                }
            }

            // Runs whichever way cleanup went. Nulling task makes a second delete call a no-op.
            DownloadExcutor.removeDownloadExcutor(resourceId);
            DownloadService.getService().deleteRecord(resourceId);
            task = null;
        }
        return false;
    }

    /**
     * Maps library states onto record status codes: the waiting states give 0, the active states
     * 1, paused 2, error 3, completed and blockComplete 4, and invalid -1. Any other value throws.
     */
    private static int toRecordStatus(int status) {
        int recordStatus;
        switch (status) {
            case FileDownloadStatus.paused:
                recordStatus = 2;
                break;
            case FileDownloadStatus.error:
                recordStatus = 3;
                break;
            case FileDownloadStatus.completed:
            case FileDownloadStatus.blockComplete:
                recordStatus = 4;
                break;
            case FileDownloadStatus.warn:
            case FileDownloadStatus.connected:
            case FileDownloadStatus.progress:
            case FileDownloadStatus.retry:
            case FileDownloadStatus.started:
                recordStatus = 1;
                break;
            case FileDownloadStatus.INVALID_STATUS:
                recordStatus = -1;
                break;
            case FileDownloadStatus.pending:
            case FileDownloadStatus.toLaunchPool:
            case FileDownloadStatus.toFileDownloadService:
                recordStatus = 0;
                break;
            default:
                throw new RuntimeException("未知下载状态");
        }

        return recordStatus;
    }

    /**
     * Truncates to a whole percent. For example, 1234 of 5000 gives 24.68, which stays 24.68 after
     * the two-decimal floor and becomes 24 after the final floor. Multiplying by 1.0 first keeps
     * soFarBytes*100 in double, so it cannot overflow int. A total of 0 returns 0.
     */
    private static int computeProgress(int soFarBytes, int totalBytes) {
        if (totalBytes == 0) return 0;

        double percent1, percent2;
        percent1 = 1.0 * soFarBytes * 100 / totalBytes;
        percent2 = Math.floor(percent1 * 100) / 100;
        percent2 = Math.floor(percent2);
        return (int)percent2;
    }

    /**
     * Serves both as the per-task download listener and as the library's global monitor, which
     * drives the interceptor hooks.
     */
    public static class DefaultFileDownloadListener extends FileDownloadListener implements FileDownloadMonitor.IMonitor {
        /**
         * Guards statusListener in setStatusListener, progress and warn. The other callbacks lock
         * SingleExcutor.class, which serializes the record load-update cycles of all listeners.
         */
        private final Object lock = new Object();

        private IDownloadStatusListener statusListener;
        private long resourceId;
        private DownloadRecordDao downloadDao;
        /**
         * Same map the executor caches into; completed removes this listener's entry from it.
         */
        private final ConcurrentMap<Long, WeakReference<DefaultFileDownloadListener>> listenerMap;

        public DefaultFileDownloadListener(ConcurrentMap<Long, WeakReference<DefaultFileDownloadListener>> listenerMap) {
            this.listenerMap = listenerMap;
        }

        private void setStatusListener(IDownloadStatusListener statusListener) {
            synchronized (lock) {
                this.statusListener = statusListener;
            }
        }

        private void setResourceId(long resourceId) {this.resourceId = resourceId;}

        public long getResourceId() {
            return resourceId;
        }

        private void setDownloadDao(DownloadRecordDao downloadDao) {
            this.downloadDao = downloadDao;
        }

        public void removeListener() {
            statusListener = null;
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // An id of 0 means setResourceId was never called, so there is no record to update.
            if (resourceId == 0) return;

            synchronized (SingleExcutor.class) {
                DownloadRecord record = downloadDao.load(resourceId);
                if (record != null) {
                    record.setStatus(toRecordStatus(task.getStatus()));
                    record.setDownloadProgress(computeProgress(soFarBytes,totalBytes));
                    record.setTotalSize(totalBytes);
                    // The begin time is stamped at every pending callback, not only the first.
                    record.setBeginTime(System.currentTimeMillis());
                    record.setFilePath(task.getPath());

                    downloadDao.update(record);
                    if (statusListener != null) {
                        statusListener.pending(record, soFarBytes, totalBytes);
                    } else {
                        Log.v(logTag, "pending: listener or record is null");
                    }
                }
            }
        }

        @Override
        protected void started(BaseDownloadTask task) {
            synchronized (SingleExcutor.class) {
                DownloadRecord record = downloadDao.load(resourceId);
                if ((record != null) && (statusListener != null)) {
                    statusListener.start(record);
                } else {
                    Log.v(logTag, "started: listener or record is null");
                }
            }
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            synchronized (SingleExcutor.class) {
                DownloadRecord record = downloadDao.load(resourceId);
                if ((record != null) && (statusListener != null)) {
                    statusListener.connected(record, etag, isContinue, soFarBytes, totalBytes);
                } else {
                    Log.v(logTag, "connected: listener or record is null");
                }
            }

        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // The status listener receives progress before the record is written, and this
            // callback carries only byte counts, no record.
            synchronized (lock) {
                if (statusListener != null) {
                    statusListener.progress(soFarBytes, totalBytes);
                }
            }

            if (resourceId == 0) return;

            synchronized (SingleExcutor.class) {
                DownloadRecord record = downloadDao.load(resourceId);
                if (record != null) {
                    record.setStatus(toRecordStatus(task.getStatus()));
                    record.setTotalSize(totalBytes);
                    record.setDownloadProgress(computeProgress(soFarBytes, totalBytes));
                    record.setFilePath(task.getPath());
                    downloadDao.update(record);
                }
            }
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            if (resourceId == 0) return;

            synchronized (SingleExcutor.class) {
                DownloadRecord record = downloadDao.load(resourceId);

                if (record != null) {
                    record.setStatus(toRecordStatus(task.getStatus()));
                    // Progress is forced to 100, and the size comes from the task rather than from
                    // a callback argument.
                    record.setDownloadProgress(100);
                    record.setTotalSize(task.getSmallFileTotalBytes());
                    record.setFinishTime(System.currentTimeMillis());
                    record.setFilePath(task.getPath());
                    downloadDao.update(record);
                }

                if (statusListener != null && record!= null) {
                    statusListener.completed(record);
                } else {
                    Log.v(logTag, "completed: listener or record is null");
                }
            }

            // Dropping the cache entry and the executor registration makes the next executor for
            // this id build a fresh listener.
            if (listenerMap != null) {
                listenerMap.remove(resourceId);
            }
            DownloadExcutor.removeDownloadExcutor(resourceId);
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (resourceId == 0) return;
            synchronized (SingleExcutor.class) {
                DownloadRecord record = downloadDao.load(resourceId);
                if (record != null) {
                    record.setStatus(toRecordStatus(task.getStatus()));
                    record.setTotalSize(totalBytes);
                    record.setDownloadProgress(computeProgress(soFarBytes, totalBytes));
                    record.setFilePath(task.getPath());
                    downloadDao.update(record);
                }
                if (statusListener != null && record != null) {
                    statusListener.paused(record, soFarBytes, totalBytes);
                } else {
                    Log.v(logTag, "pause: listener or record is null");
                }
            }
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            // The status listener is told about the error before the new status is saved, so the
            // record it receives still holds the previous status.
            synchronized (SingleExcutor.class) {
                DownloadRecord record = downloadDao.load(resourceId);
                if (statusListener != null && record != null) {
                    statusListener.error(record, e);
                }
                if (record != null) {
                    record.setStatus(toRecordStatus(task.getStatus()));
                    downloadDao.update(record);
                }
            }
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            // Only notifies the status listener; the record is not updated here.
            synchronized (lock) {
                DownloadRecord record = downloadDao.load(resourceId);
                if (statusListener != null && record != null) {
                    statusListener.warn(record);
                }
            }
        }

        /**
         * Batch requests need no interceptor hook.
         */
        @Override
        public void onRequestStart(int count, boolean serial, FileDownloadListener lis) {
        }

        @Override
        public void onRequestStart(BaseDownloadTask task) {
            // The interceptor sees each task just before the library processes its request.
            if (interceptor != null) {
                interceptor.beforeDownload(task);
            }
        }

        @Override
        public void onTaskBegin(BaseDownloadTask task) {
        }

        @Override
        public void onTaskStarted(BaseDownloadTask task) {
        }

        @Override
        public void onTaskOver(BaseDownloadTask task) {
            if (interceptor != null) {
                interceptor.afterDownload(task);
            }
        }
    }
}
