/*
 * Connects React Native download calls to an IDownloadService. It builds DownloadRecord keys from
 * RN maps or SDK Track objects, asks the service for the matching IExcutor, and starts, pauses or
 * deletes it. Album-level calls first look up the album's tracks in the static albumTrackCache. On
 * a miss they fetch the tracks with CommonRequest.getTracks, cache them and finish the work inside
 * the asynchronous callback, so the call can return before anything is started or removed. Status
 * calls turn DownloadRecord fields into WritableMaps using the DownConstant.TrackDownloadStatus
 * codes, and the album variant settles a Promise. All state is static and shared by every caller.
 */
package com.ximalaya.android.platform.download.rn;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.ximalaya.android.platform.download.bean.DownloadRecord;
import com.ximalaya.android.platform.download.excutor.IExcutor;
import com.ximalaya.android.platform.download.outerInterface.IDownloadService;
import com.ximalaya.android.platform.utils.RNUtils;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RNDownloadHelper {

    private static final String TAG = RNDownloadHelper.class.getSimpleName();

    private static List<DownloadRecord> downloadRecords = new ArrayList<>();

    /**
     * Maps an album id to its track list as last returned by getTracks. Entries are only ever put
     * or replaced, never removed, so later resume, cancel and status calls for the same album
     * reuse the list without a network request.
     */
    private static Map<Integer, List<Track>> albumTrackCache = new HashMap<>();

    /**
     * A single shared Gson instance; gson() hands out this same object on every call.
     */
    private static Gson gsonInstance = new Gson();

    public static Gson gson() {
        return gsonInstance;
    }

    /**
     * Returns 0 for a null or empty path and for a path that does not exist. A file contributes
     * its length, and a directory is summed recursively: a folder holding files of 100 and 250
     * bytes plus a subfolder with a 50-byte file gives 400.
     */
    public static long getDownloadedFileSize(String path) {
        long size = 0;
        if (TextUtils.isEmpty(path)) {
            return size;
        }
        File file = new File(path);
        if (file.exists()) {
            if (file.isDirectory()) {
                //如果是一个目录，那么就遍历所有文件,统计大小
                File[] files = file.listFiles();
                for (File child : files) {
                    size = size + getDownloadedFileSize(child.getPath());
                }
            } else {
                size = size + file.length();
            }

        }
        return size;
    }

    /**
     * The map must hold download_url, id, kind and subordinated_album (the group id is its id). id
     * is read as a double because RN numbers arrive that way, then truncated to long.
     */
    public static DownloadRecord createDownRecord(ReadableMap map) {
        String downloadUrl = map.getString("download_url");
        double id = map.getDouble("id");
        String kind = map.getString("kind");
        DownloadRecord downloadRecord = new DownloadRecord();
        downloadRecord.setDownloadUrl(downloadUrl);
        downloadRecord.setContentId((long) id);
        downloadRecord.setMediaType(kind);
        // Only URL, content id, media type and group id are filled in. Callers in this class pass
        // the record to getDownloadExcutor to find its executor, or use it as a status key.
        downloadRecord.setGroupId((long) map.getMap("subordinated_album").getDouble("id"));
        return downloadRecord;
    }

    /**
     * Fills the same four fields as the map overload, taking the group id from the track's album.
     */
    public static DownloadRecord createDownRecord(Track track) {
        String downloadUrl = track.getDownloadUrl();
        long id = track.getDataId();
        String kind = track.getKind();
        DownloadRecord downloadRecord = new DownloadRecord();
        downloadRecord.setDownloadUrl(downloadUrl);
        downloadRecord.setContentId(id);
        downloadRecord.setMediaType(kind);
        downloadRecord.setGroupId(track.getAlbum().getAlbumId());
        return downloadRecord;
    }

    /**
     * A null array gives an empty list. Null entries are skipped, so the result can be shorter
     * than the input while keeping its order.
     */
    public static List<DownloadRecord> createRecordList(ReadableArray array) {
        List<DownloadRecord> list = new ArrayList<>();
        if (array == null)
            return list;
        for (int i = 0; i < array.size(); i++) {
            ReadableMap track = array.getMap(i);
            if (track != null) {
                list.add(createDownRecord(track));
            }
        }
        return list;
    }


    /**
     * Unlike resume and cancel, this always requests the track list, even when the cache already
     * holds it. Pausing happens later in the callback, and a failed request is only logged.
     */
    public static void pauseDownloadTracksInAlbum(int albumId, IDownloadService service) {
        //把albumId -> id
        Map<String, String> map = new HashMap<>();
        map.put("album_id", String.valueOf(albumId));
        CommonRequest.getTracks(map, new IDataCallBack<TrackList>() {
            @Override
            public void onSuccess(@Nullable TrackList trackList) {
                if (trackList == null) {
                    Log.e(TAG, "onSuccess: trackList is empty");
                    return;
                }
                //获取tracklist
                List<Track> tracks = trackList.getTracks();
                if (tracks != null) {
                    //保存到缓存中，从缓存中读取
                    RNDownloadHelper.albumTrackCache.put(albumId, tracks);
                    for (Track track : tracks) {
                        if (track == null) {
                            continue;
                        }
                        //把全部暂停
                        DownloadRecord downloadRecord = createDownRecord(track);
                        IExcutor excutor = service.getDownloadExcutor(downloadRecord);
                        // A track with no executor in the service has nothing to pause and is
                        // skipped.
                        if (excutor == null) {
                            continue;
                        }
                        excutor.pause();
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "onError: getTracks fialed . " + s);
            }
        });
    }

    /**
     * Works directly on the RN track maps without any album lookup or network call. Null entries
     * and tracks without an executor are skipped.
     */
    public static void resumeDownloadTracks(ReadableArray array, IDownloadService service) {
        if (array == null)
            return;
        for (int i = 0; i < array.size(); i++) {
            ReadableMap track = array.getMap(i);
            if (track != null) {
                IExcutor excutor = service.getDownloadExcutor(createDownRecord(track));
                if (excutor != null) {
                    excutor.start();
                }
            }
        }
    }

    /**
     * 开始下载
     */
    public static void resumeDownloadTracksInAlbum(final int albumId, final IDownloadService service) {
        // With no service there is nothing to start, so the method returns before touching the
        // cache or the network.
        if (service == null) {
            return;
        }
        // A cache hit starts the tracks synchronously. A miss starts them only after getTracks
        // succeeds, and an error is only logged.
        if (albumTrackCache.containsKey(albumId)) {
            startTracks(albumTrackCache.get(albumId), service);
        } else {
            Log.w(TAG, "resumeDownloadTracksInAlbum: can't find the cache trackList of " + albumId + " , will request the tracklist of " + albumId);
            //把albumId -> id
            Map<String, String> map = new HashMap<>();
            map.put("album_id", String.valueOf(albumId));
            CommonRequest.getTracks(map, new IDataCallBack<TrackList>() {
                @Override
                public void onSuccess(@Nullable TrackList trackList) {
                    if (trackList == null) {
                        Log.e(TAG, "onSuccess: trackList is empty");
                        return;
                    }
                    //获取tracklist
                    List<Track> tracks = trackList.getTracks();
                    if (tracks != null) {
                        //保存到缓存中，从缓存中读取
                        RNDownloadHelper.albumTrackCache.put(albumId, tracks);
                        RNDownloadHelper.startTracks(tracks, service);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "onError: getTracks fialed . " + s);
                }
            });
        }
    }

    /**
     * Shared by the cache-hit path and the fetch callback of resumeDownloadTracksInAlbum. Null
     * tracks and tracks the service has no executor for are skipped.
     */
    private static void startTracks(List<Track> tracks, IDownloadService service) {
        if (tracks == null || tracks.isEmpty()) {
            return;
        }
        for (Track track : tracks) {
            if (track == null) {
                continue;
            }
            //包装track成DownloadRecord
            DownloadRecord downloadRecord = createDownRecord(track);
            //获取这个record关联的excutor
            IExcutor excutor = service.getDownloadExcutor(downloadRecord);
            if (excutor == null) {
                continue;
            }
            excutor.start();
        }
    }

    public static void cancelDownloadTracksInAlbum(final int albumId, final IDownloadService service) {
        // A null service still reaches pauseAndDeleteTracks on both paths, and that method returns
        // without acting on it.
        if (albumTrackCache != null && albumTrackCache.containsKey(albumId)) {
            //把album对应的全部暂停并删除
            pauseAndDeleteTracks(albumTrackCache.get(albumId), service);
        } else {
            Log.w(TAG, "resumeDownloadTracksInAlbum: can't find the cache trackList of " + albumId + " , will request the tracklist of " + albumId);
            //把albumId -> id
            Map<String, String> map = new HashMap<>();
            map.put("album_id", String.valueOf(albumId));
            CommonRequest.getTracks(map, new IDataCallBack<TrackList>() {
                @Override
                public void onSuccess(@Nullable TrackList trackList) {
                    if (trackList == null) {
                        Log.e(TAG, "onSuccess: trackList is empty");
                        return;
                    }
                    //获取tracklist
                    List<Track> tracks = trackList.getTracks();
                    if (tracks != null) {
                        //保存到缓存中，从缓存中读取
                        RNDownloadHelper.albumTrackCache.put(albumId, tracks);
                        RNDownloadHelper.pauseAndDeleteTracks(tracks, service);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "onError: getTracks fialed . " + s);
                }
            });
        }
    }

    /**
     * 暂停并删除这些声音关联的excutor
     */
    private static void pauseAndDeleteTracks(List<Track> tracks, IDownloadService service) {
        if (service == null || tracks == null || tracks.isEmpty()) {
            return;
        }
        for (Track track : tracks) {
            if (track == null)
                continue;
            //找到关联的exucotr，暂停，删除此excutor
            IExcutor excutor = service.getDownloadExcutor(createDownRecord(track));
            if (excutor == null) {
                continue;
            }
            // Each found executor is paused first and deleted after.
            excutor.pause();
            excutor.delete();
        }
    }

    /**
     * 删除声音的下载音频文件，同时移除下载记录
     */
    public static void clearDownloadTrack(DownloadRecord record, IDownloadService service) {
        if (service == null)
            return;
        // When the service has an executor, it is stopped and deleted. Otherwise the stored record
        // is looked up and its file and row are removed directly.
        IExcutor excutor = service.getDownloadExcutor(record);
        if (excutor != null) {
            excutor.pause();
            excutor.delete();
        } else {
            //没有关联的excutor，直接删除文件和记录
            long unitId = RNUtils.buildUnitId(record.getMediaType(), record.getContentId());
            DownloadRecord dbRecord = service.getRecord(unitId);
            //删除文件
            if (dbRecord != null) {
                String filePath = dbRecord.getFilePath();
                File file = new File(filePath);
                if (file.exists()) {
                    // The result of File.delete is not checked. The record row below is removed
                    // whether or not the file existed or a stored record was found.
                    file.delete();
                } else {
                    Log.w(TAG, "clearDownloadAudio: file is not exist, path is :  " + filePath);
                }
            }
            //同時可以刪除記錄
            service.deleteRecord(unitId);
        }
    }

    /**
     * 删除专辑的录音内容，同時刪除record
     */
    public static void clearDownloadAlbum(int albumId, final IDownloadService service) {
        // Scans every stored record instead of the album cache, so this needs no network request.
        // The int album id is compared with each record's long group id.
        List<DownloadRecord> records = service.getAllRecord();
        if (records == null || records.isEmpty())
            return;
        for (DownloadRecord record : records) {
            if (record.getGroupId() == albumId) {
                clearDownloadTrack(record, service);
            }
        }
    }

    /**
     * convertStatus returns these ordinals, so their order is part of the values handed out:
     * PENDING is 0, DOWNLOAD_COMPLETE 1, DOWNLOADING 3, DATABASE_ERROR 4, REGIST_BUT_NOT_DOWNLOAD
     * 6 and PAUSE 9. Reordering the constants changes those numbers.
     */
    public static enum DownloadStatus {
        /**
         * 进入下载队列
         */
        PENDING,
        /**
         * 下载完成
         */
        DOWNLOAD_COMPLETE,
        /**
         * 非法的url
         */
        INVALID_URL,
        /**
         * 下载中
         */
        DOWNLOADING,
        /**
         * 数据库错误,如db连接错误,表不存在等
         */
        DATABASE_ERROR,
        /**
         * 不允许下载
         */
        REJECT_DOWNLOAD,
        /**
         * 注册,专用于批量下载 只是注册了,并没有下载
         */
        REGIST_BUT_NOT_DOWNLOAD,
        /**
         * 此声音(track)正在队列中,不必再下了
         */
        TRACK_DOWNLOADING,
        /**
         * 此声音(track)不再队列中,但是已经下载完成了,不必再下了
         */
        TRACK_HAS_DOWNLOADED,
        /**
         * 下载暂停
         */
        PAUSE;
    }

    /**
     * 将下载状态值转化为 DownloadStatus 枚举的序号，未知状态返回 -1
     */
    public static int convertStatus(int dataInt) {
        DownloadStatus status = null;
        // For example, raw 1 gives DOWNLOADING, which is 3; raw 4 gives 1; and both -2 and 5 give
        // DATABASE_ERROR, which is 4. Raw 3, or any value not listed, leaves status null.
        switch (dataInt) {
            case -2:
                status = DownloadStatus.DATABASE_ERROR;
                break;
            case 0:
            case -1:
                status = DownloadStatus.PENDING;
                break;
            case 1:
                status = DownloadStatus.DOWNLOADING;
                break;
            case 2:
                status = DownloadStatus.PAUSE;
                break;
            case 4:
                status = DownloadStatus.DOWNLOAD_COMPLETE;
                break;
            case 5:
                status = DownloadStatus.DATABASE_ERROR;
                break;
            case 6:
                status = DownloadStatus.REGIST_BUT_NOT_DOWNLOAD;
                break;
        }

        // Unmatched input, such as 3 or 7, yields -1.
        return status == null ? -1 : status.ordinal();
    }

    /**
     * Keys the result by each track's data id as a string. The record is always looked up with
     * media type "track", whatever the track's own kind. A track with no record gets an empty
     * inner map, and a null list gives an empty result. The service must be non-null whenever the
     * list has tracks.
     */
    public static WritableMap getBatchDownloadStatus(List<Track> trackList, IDownloadService service) {
        WritableMap map = Arguments.createMap();
        if (trackList != null) {
            for (Track track : trackList) {
                //自己的downloadRecord
                DownloadRecord downloadRecord = service.getRecord(RNUtils.buildUnitId("track", track.getDataId()));
                long dataId = track.getDataId();
                map.putMap(String.valueOf(dataId), createTrackDownStatus(downloadRecord));
            }
        }
        return map;
    }

    /**
     * Every path settles the promise exactly once. A cache hit resolves it synchronously. After a
     * fetch, a null list or null tracks resolve an empty map, and a request error rejects it with
     * the error code as a string.
     */
    public static void getTrackInAlbumDownloadStatus(int albumId, IDownloadService service, Promise promise) {
        if (albumTrackCache != null && albumTrackCache.containsKey(albumId)) {
            promise.resolve(getBatchDownloadStatus(albumTrackCache.get(albumId), service));
        } else {
            Log.w(TAG, "clearDownloadAlbum: can't find the cache trackList of " + albumId + " , will request the tracklist of " + albumId);
            //把albumId -> id
            Map<String, String> map = new HashMap<>();
            map.put("album_id", String.valueOf(albumId));
            CommonRequest.getTracks(map, new IDataCallBack<TrackList>() {
                @Override
                public void onSuccess(@Nullable TrackList trackList) {
                    if (trackList == null) {
                        Log.e(TAG, "onSuccess: trackList is empty");
                        promise.resolve(Arguments.createMap());
                        return;
                    }
                    //获取tracklist
                    List<Track> tracks = trackList.getTracks();
                    if (tracks != null) {
                        //保存到缓存中，从缓存中读取
                        RNDownloadHelper.albumTrackCache.put(albumId, tracks);
                        //生成这些记录的downstatus对应的map
                        promise.resolve(RNDownloadHelper.getBatchDownloadStatus(tracks, service));
                    } else {
                        promise.resolve(Arguments.createMap());
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "onError: getTracks fialed . " + s);
                    promise.reject(String.valueOf(i), s);
                }
            });
        }
    }


    /**
     * 将 downloadRecord 转成 RN 层对应的下载状态map
     */
    public static WritableMap createTrackDownStatus(DownloadRecord record) {
        //创建该类型的对象并返回
        WritableMap map = Arguments.createMap();
        // With no record, the map has no keys at all, not even _state.
        if (record == null) {
            return map;
        }
        int state = record.getStatus();
        map.putInt("_state", convertTrackStatus(state));
        //用double计算，避免int相乘溢出
        double percent = record.getDownloadProgress();
        double totalSize = record.getTotalSize();
        // getDownloadProgress is treated as a percentage. Progress 50 of a 2,000,000-byte total
        // gives 1,000,000 downloaded bytes.
        long downloadedBytes = (long) ((percent * totalSize) / 100);
        map.putInt("_downloadedBytes", (int) downloadedBytes);
        map.putInt("_totalBytes", (int) totalSize);
        // The begin time is written as a double because WritableMap has no long setter.
        map.putDouble("_timeStamp", record.getBeginTime());
        return map;
    }

    /**
     * 转换进度，返回保留一位小数的比例
     */
    public static double convertProgress(int downloadedBytes, int totalBytes) {
        // A zero total returns 0 instead of dividing by zero.
        if (totalBytes == 0) {
            return 0;
        }
        // The result is a fraction rounded half-up to one decimal, not a percentage: 2 of 3 bytes
        // gives 0.666…, which becomes 0.7.
        double scale = (double) downloadedBytes / totalBytes;
        BigDecimal bg = new BigDecimal(scale);
        scale = bg.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        return scale;
    }

    /**
     * 将下载记录的状态转化为 RN 层的 TrackDownloadStatus
     */
    public static int convertTrackStatus(int state) {
        // The results are TrackDownloadStatus codes. For example, raw 1 gives 21, raw 4 gives 22,
        // and raw 3, 5 and -2 all give 26.
        switch (state) {
            case -1:
            case 0:
                return DownConstant.TrackDownloadStatus.PENDING;
            case 1:
                return DownConstant.TrackDownloadStatus.DOWNLOADING;
            case 2:
                return DownConstant.TrackDownloadStatus.PAUSR_MANUAL;
            case 3:
                return DownConstant.TrackDownloadStatus.FAILED;
            case 4:
                return DownConstant.TrackDownloadStatus.COMPLETED;
            case 5:
                return DownConstant.TrackDownloadStatus.FAILED;
            case 6:
                return DownConstant.TrackDownloadStatus.ONLY_REGISTER;
            case -2:
                return DownConstant.TrackDownloadStatus.FAILED;
        }
        // Any other state returns 0, which lies outside the 20–27 code range.
        return 0;
    }
}
