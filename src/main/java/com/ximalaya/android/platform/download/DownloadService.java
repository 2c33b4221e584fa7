/*
 * Manages media downloads on top of the FileDownloader library and a database table of
 * DownloadRecord rows. launchDownload writes or refreshes a record, registers its URL under the
 * record id in two static maps, and wraps either a running FileDownloader task or the record in an
 * executor. The id generator installed by initFileDownloader reads the same map, so a registered
 * URL gets the record id as its task id. The constructor opens the database through PlatfomEnv's
 * context and publishes itself as the static instance, and any interceptor set here is also handed
 * to SecurityLinkCreator, the downloader's connection creator.
 */
package com.ximalaya.android.platform.download;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadList;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.download.SecurityLinkCreator;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.liulishuo.filedownloader.util.FileDownloadLog;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.ximalaya.android.platform.PlatfomEnv;
import com.ximalaya.android.platform.download.bean.DownloadRecord;
import com.ximalaya.android.platform.download.dao.DaoMaster;
import com.ximalaya.android.platform.download.dao.DownloadRecordDao;
import com.ximalaya.android.platform.download.excutor.IBatchExcutor;
import com.ximalaya.android.platform.download.excutor.IExcutor;
import com.ximalaya.android.platform.download.excutor.impl.DownloadExcutor;
import com.ximalaya.android.platform.download.outerInterface.IDownloadInterceptor;
import com.ximalaya.android.platform.download.outerInterface.IDownloadService;
import com.ximalaya.android.platform.download.outerInterface.IDownloadStatusListener;
import com.ximalaya.android.platform.utils.RNUtils;
import com.ximalaya.reactnative.ReactNativeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public class DownloadService implements IDownloadService {
    private static final String TAG = "DownloadService";
    private DownloadRecordDao downloadRecordDao;
    /**
     * Set by the constructor, so getService returns null until a DownloadService has been created,
     * and the newest one after that.
     */
    private static DownloadService instance;

    public static DownloadService getService() {
        return instance;
    }

    /**
     * The two maps mirror each other: urlToId lets the id generator map a URL back to a record id,
     * and idToUrl lets updateUrlMap find the URL that an id held before.
     */
    private static ConcurrentHashMap<String, Integer> urlToId = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, String> idToUrl = new ConcurrentHashMap<>();

    /**
     * Rebinding an id moves it to the new URL: with 7 bound to "a", calling with 7 and "b" drops
     * "a", then maps "b" to 7 and 7 to "b"; passing the same URL again changes nothing.
     */
    public static void updateUrlMap(int id, String url) {
        if (idToUrl.containsKey(id)) {
            String oldUrl = idToUrl.get(id);
            if (!oldUrl.equals(url)) {
                urlToId.remove(oldUrl);
                urlToId.put(url, id);

                idToUrl.remove(id);
                idToUrl.put(id, url);
            }
        } else {
            idToUrl.put(id, url);
            urlToId.put(url, id);
        }
    }

    public DownloadService() {
        // The DAO must be ready before the instance is published, and PlatfomEnv must already hold
        // a config, or context() throws.
        initDao();
        instance = this;
    }

    private void initDao() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(PlatfomEnv.getInstance().context(), "rn_download.db", null);
        downloadRecordDao = new DaoMaster(helper.getWritableDb()).newSession().getDownloadRecordDao();
    }

    public DownloadRecordDao getDownloadDao() {
        return downloadRecordDao;
    }


    private IDownloadInterceptor interceptor;

    public IDownloadInterceptor getInterceptor() {
        return interceptor;
    }

    private String downloadDir;

    @Override
    public void setDownloadDir(String path) {
        // A path that RNUtils.pathIsDir rejects is ignored, and the previous directory stays.
        if (RNUtils.pathIsDir(path))
            downloadDir = path;
    }

    @Override
    public String getDownloadDir() {
        // Falls back to the application's default RN download directory while no usable directory
        // is set.
        return RNUtils.pathIsDir(downloadDir) ? downloadDir : RNUtils.getDownloadFileDir(ReactNativeEnvironment.getApplication());
    }

    @Override
    public IBatchExcutor download(@Nullable IDownloadStatusListener listener, DownloadRecord... records) {
        return download(true, listener, records);
    }

    @Override
    public IBatchExcutor download(boolean startNow, @Nullable IDownloadStatusListener listener, DownloadRecord... records) {
        IBatchExcutor batchExcutor = new DownloadExcutor(records);
        if (listener != null) {
            batchExcutor.setBatchListener(listener);
        }
        // When the download is not started now, existing database rows for these records get
        // status 6; records not yet stored are left alone.
        if (startNow) {
            batchExcutor.start();
        } else {
            for (DownloadRecord record : records) {
                long id = RNUtils.buildUnitId(record.getMediaType(), record.getContentId());
                DownloadRecord dbRecord = downloadRecordDao.load(id);
                if (dbRecord != null) {
                    dbRecord.setStatus(6);
                    downloadRecordDao.insertOrReplace(dbRecord);
                }
            }

        }
        return batchExcutor;
    }

    @Override
    public IExcutor getDownloadExcutor(DownloadRecord record) {
        return DownloadExcutor.getDownload(record);
    }

    @Override
    public List<IExcutor> getAllDownload() {
        return DownloadExcutor.getAllExcutor();
    }

    @Override
    public void setDownloadInterceptor(IDownloadInterceptor interceptor) {
        // A null interceptor is ignored; removeDownloadInterceptor is the way to clear it.
        if (interceptor != null) {
            this.interceptor = interceptor;
            SecurityLinkCreator.setSecurityLinkBuilder(interceptor);
        }
    }

    @Override
    public void removeDownloadInterceptor() {
        interceptor = null;
        SecurityLinkCreator.setSecurityLinkBuilder(null);
    }

    @Override
    public List<DownloadRecord> getAllRecord() {
        return downloadRecordDao.loadAll();
    }

    @Override
    public DownloadRecord getRecord(@Nonnull long id) {
        // Id 0 returns null without querying the database.
        if (id != 0)
            return downloadRecordDao.load(id);
        return null;
    }

    @Override
    public void deleteAllRecord() {
        downloadRecordDao.deleteAll();
    }

    @Override
    public void deleteRecord(@Nonnull long id) {
        downloadRecordDao.deleteByKey(id);
    }

    public IExcutor launchDownload(DownloadRecord record) {
        if (record != null) {
            String url = record.getDownloadUrl();
            String path = record.getFilePath();
            long contentId = record.getContentId();
            // Merges the caller's record into the stored row, or into a new one, under the id
            // built from the media type and content id.
            long id = RNUtils.buildUnitId(record.getMediaType(), contentId);
            DownloadRecord dbRecord = downloadRecordDao.load(id);
            if(dbRecord == null){
                dbRecord = new DownloadRecord();
            }
            dbRecord.setId(id);
            if (TextUtils.isEmpty(path)) {
                // The id is used as a file name inside the directory.
                // For example, "/dl/" or "/dl" and id 42 give "/dl/42".
                path = new File(getDownloadDir(), String.valueOf(id)).getPath();
            }
            dbRecord.setFilePath(path);
            dbRecord.setContentId(record.getContentId());
            dbRecord.setGroupId(record.getGroupId());
            dbRecord.setMediaType(record.getMediaType());
            dbRecord.setBeginTime(record.getBeginTime());
            dbRecord.setFinishTime(record.getFinishTime());
            dbRecord.setDownloadProgress(record.getDownloadProgress());
            dbRecord.setTotalSize(record.getTotalSize());
            // The long id is narrowed to int, which keeps its low 32 bits; this is the id that
            // generateId will return for the URL and the key used for the running-task lookup
            // below.
            if (!TextUtils.isEmpty(url)) {
                updateUrlMap((int) id, url);
            }
            dbRecord.setDownloadUrl(url);
            // Status starts at -1, and a file already at the path overrides it with status 4 and
            // progress 100.
            dbRecord.setStatus(-1);
            if (new File(path).exists()) {
                dbRecord.setDownloadProgress(100);
                dbRecord.setStatus(4);
            }
            downloadRecordDao.insertOrReplace(dbRecord);


            // A task already known to FileDownloader is reused, unless it is in use with a
            // negative status other than -2 or -3; in that case it is paused and a new executor is
            // built from the record.
            BaseDownloadTask.IRunningTask iRunningTask = FileDownloadList.getImpl().get((int) dbRecord.getId());
            if (iRunningTask != null) {
                BaseDownloadTask baseDownloadTask = iRunningTask.getOrigin();
                if (baseDownloadTask.isUsing()) {
                    if (baseDownloadTask.getStatus() < 0
                            && baseDownloadTask.getStatus() != -2
                            && baseDownloadTask.getStatus() != -3) {
                        baseDownloadTask.pause();
                        return DownloadExcutor.createSingleExcutor(dbRecord);
                    } else {
                        return DownloadExcutor.createSingleExcutor(iRunningTask.getOrigin());
                    }
                } else {
                    return DownloadExcutor.createSingleExcutor(iRunningTask.getOrigin());
                }
            } else {
                return DownloadExcutor.createSingleExcutor(dbRecord);
            }
        }
        return null;
    }

    public static void initFileDownloader(Application context) {
        FileDownloadLog.NEED_LOG = true;
        // Turns on FileDownloader logging and installs the id generator, with SecurityLinkCreator
        // as the connection creator; PlatformAPI.init calls this in the main process.
        FileDownloader.setupOnApplicationOnCreate(context).idGenerator(new FileDownloadHelper.IdGenerator() {
            @Override
            public int generateId(String url, String path, boolean removeOld) {
                // 已登记的url使用记录中的id
                if (urlToId != null && urlToId.size() > 0) {
                    if (urlToId.containsKey(url)) {
                        return urlToId.get(url);
                    }
                }
                // Unregistered URLs hash the URL and the path. With URL "u" and path "/p" the
                // string "up/p" is hashed, or "up/p@dir" when removeOld is true, and the int id is
                // the hash code of its MD5 string.
                if (removeOld) {
                    return FileDownloadUtils.md5(FileDownloadUtils.formatString("%sp%s@dir", url, path)).hashCode();
                } else {
                    return FileDownloadUtils.md5(FileDownloadUtils.formatString("%sp%s", url, path)).hashCode();
                }
            }

            @Override
            public int transOldId(int oldId, String newUrl, String path, boolean removeOld) {
                return 0;
            }
        }).connectionCreator(new SecurityLinkCreator());
    }
}
