/*
 * Tracks download executors in one static map that every instance shares. Each executor is keyed
 * by record id and added when a single executor is created. getDownload returns the live executor
 * for a record, or launches a new one through DownloadService, using the stored record when there
 * is one. A batch instance launches each of its records, attaches the batch listener and starts
 * the executor. removeDownloadExcutor is the only removal shown, so entries stay until a caller
 * invokes it.
 */
package com.ximalaya.android.platform.download.excutor.impl;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.ximalaya.android.platform.download.DownloadService;
import com.ximalaya.android.platform.download.bean.DownloadRecord;
import com.ximalaya.android.platform.download.excutor.IBatchExcutor;
import com.ximalaya.android.platform.download.excutor.IExcutor;
import com.ximalaya.android.platform.download.outerInterface.IDownloadStatusListener;
import com.ximalaya.android.platform.utils.RNUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts a batch of records through DownloadService.launchDownload, and keeps the live single
 * executors by record id until they complete or are deleted.
 */
public class DownloadExcutor implements IBatchExcutor {

    /**
     * This map is static, so every batch, and every caller of getDownload, sees the same
     * executors. ConcurrentHashMap lets download callbacks and UI threads read and write it
     * concurrently.
     */
    private static final ConcurrentHashMap<Long, IExcutor> excutors = new ConcurrentHashMap<>();

    private final DownloadRecord[] records;
    private IDownloadStatusListener batchListener;

    public DownloadExcutor(DownloadRecord... records) {
        this.records = records;
    }

    public static IExcutor createSingleExcutor(DownloadRecord record) {
        SingleExcutor excutor = new SingleExcutor(record);
        // Replaces any executor already stored under the same id. After that, the map returns only
        // the newest one.
        excutors.put(record.getId(), excutor);
        return excutor;
    }

    public static IExcutor createSingleExcutor(BaseDownloadTask task) {
        SingleExcutor excutor = new SingleExcutor(task);
        // A task is registered only when its listener is a DefaultFileDownloadListener, because
        // that listener is the only source of the resource id. Any other task yields an executor
        // that the map never holds.
        if (task.getListener() instanceof SingleExcutor.DefaultFileDownloadListener) {
            excutors.put(((SingleExcutor.DefaultFileDownloadListener) task.getListener()).getResourceId(), excutor);
        }
        return excutor;
    }

    /**
     * The live executor of the record's id; else one launched from the stored record, or from the
     * given one when none is stored. A null record gives null.
     */
    public static IExcutor getDownload(DownloadRecord record) {
        if (record == null) {
            return null;
        }
        // The key is rebuilt from mediaType and contentId, not taken from record.getId(). Records
        // whose id field was never set still find their executor this way.
        long id = RNUtils.buildUnitId(record.getMediaType(), record.getContentId());
        IExcutor excutor = excutors.get(id);
        if (excutor != null) {
            return excutor;
        }
        DownloadRecord dbRecord = DownloadService.getService().getRecord(id);
        // Prefers the stored record because it carries the saved progress and file path. The
        // caller's record is used only when the database has no row for the id.
        return DownloadService.getService().launchDownload(dbRecord != null ? dbRecord : record);
    }

    public static List<IExcutor> getAllExcutor() {
        // Returns a snapshot copy, so later additions to or removals from the map do not change
        // the list the caller holds.
        return new ArrayList<>(excutors.values());
    }

    public static void removeDownloadExcutor(long id) {
        excutors.remove(id);
    }

    @Override
    public void setBatchListener(IDownloadStatusListener listener) {
        batchListener = listener;
    }

    @Override
    public void start() {
        for (DownloadRecord record : records) {
            IExcutor excutor = DownloadService.getService().launchDownload(record);
            // launchDownload can return null, and such records are skipped without any callback to
            // batchListener.
            if (excutor == null) {
                continue;
            }
            // The listener is attached before start, so callbacks fired during or right after
            // start reach batchListener. A null batchListener is passed through unchanged.
            excutor.setListener(batchListener);
            excutor.start();
        }
    }
}
