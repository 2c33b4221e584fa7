/*
 * Bridges React Native JavaScript to the download service, which each method fetches from
 * ServiceManager under the key "download" when it runs. Track maps from JavaScript are turned into
 * DownloadRecord objects, either inline or through RNDownloadHelper. These records are then used
 * to start downloads, drive their executors (pause, start, delete) or look up stored records. Only
 * downloadSingleTrack reports progress, and it does so as events that carry a copy of the caller's
 * track map. The downloaded-tracks and downloaded-albums queries keep records with status 4, join
 * their content ids into one comma-separated string, fetch metadata through CommonRequest and
 * match the results back to records before resolving the promise.
 */
package com.ximalaya.android.platform.react;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.android.platform.download.bean.DownloadRecord;
import com.ximalaya.android.platform.download.excutor.IExcutor;
import com.ximalaya.android.platform.download.outerInterface.IDownloadService;
import com.ximalaya.android.platform.download.outerInterface.IDownloadStatusListener;
import com.ximalaya.android.platform.download.rn.RNDownloadHelper;
import com.ximalaya.android.platform.services.ServiceManager;
import com.ximalaya.android.platform.utils.RNUtils;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ReactModule(name = XmDownloadModule.NAME)
public class XmDownloadModule extends ReactContextBaseJavaModule {

  /**
   * Used as the log tag and as the rejection code when a batch response is null.
   */
  private static final String TAG = "XmDownloadModule";

  /**
   * The name JavaScript uses to reach this module; both the annotation and getName return it.
   */
  public static final String NAME = "RN_XMSDKDownloadManager";

  /**
   * Looked up on every call rather than stored, so each bridge method uses whatever service is
   * registered under "download" at that moment.
   */
  private IDownloadService downloadService() {
    return ServiceManager.getInstance().getService("download");
  }

  public XmDownloadModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * An empty path, or one that does not exist on disk, is ignored without any signal back to
   * JavaScript; the directory is not created here.
   */
  @ReactMethod
  public void settingDownloadAudioSaveDir(String path) {
    if (!TextUtils.isEmpty(path)) {
      if (new File(path).exists()) {
        downloadService().setDownloadDir(path);
      }
    }
  }

  @ReactMethod
  public void getDownloadAudioSaveDir(Promise promise) {
    String downloadDir = downloadService().getDownloadDir();
    promise.resolve(downloadDir);
  }

  /**
   * 获取下载文件夹总占用空间
   *
   * @param promise
   */
  @ReactMethod
  public void getDownloadOccupationInBytes(Promise promise) {
    // The size comes from scanning the current download directory. It is widened to double because
    // the bridge carries numbers to JavaScript as doubles and has no long type.
    long downloadedFileSize = RNDownloadHelper.getDownloadedFileSize(downloadService().getDownloadDir());
    promise.resolve((double) downloadedFileSize);
  }

  @ReactMethod
  public void downloadSingleTrack(ReadableMap track, boolean allowMobileDownload, Promise promise) {
    String playUrl = track.getString("download_url");
    if (TextUtils.isEmpty(playUrl)) {
      // Settles with the enum's ordinal and returns before any record lookup or download request.
      promise.resolve(RNDownloadHelper.DownloadStatus.INVALID_URL.ordinal());
      return;
    }

    int trackId = track.getInt("id");
    String trackKind = track.getString("kind");
    // Needs the nested album map to be present, since getInt is called on it directly.
    int albumId = track.getMap("subordinated_album").getInt("id");

    // The stored record is keyed by a unit id built from both kind and id, so the same id under a
    // different kind is a different record.
    DownloadRecord record = downloadService().getRecord(RNUtils.buildUnitId(trackKind, trackId));
    if (record != null) {
      promise.resolve(RNDownloadHelper.convertStatus(record.getStatus()));
    } else {
      promise.resolve(0);
    }

    // A fresh record is built on every call; only url, content id, media type and group id are set
    // here.
    DownloadRecord newRecord = new DownloadRecord();
    newRecord.setDownloadUrl(playUrl);
    newRecord.setContentId(trackId);
    newRecord.setMediaType(trackKind);
    newRecord.setGroupId(albumId);

    // Each callback copies the captured track map into a new WritableMap. A native map that has
    // been sent over the bridge is consumed and cannot be sent again.
    IDownloadStatusListener downloadStatusListener = new IDownloadStatusListener() {

      // The context is captured once, when the listener is created, and reused for every event
      // this download emits.
      ReactApplicationContext context = getReactApplicationContext();

      @Override
      public void pending(DownloadRecord downloadRecord, int soFarBytes, int totalBytes) {
        WritableMap writeTrack = Arguments.createMap();
        writeTrack.merge(track);
        WritableMap params = Arguments.createMap();
        params.putMap("track", writeTrack);
        RNUtils.sendEvent(context, "TrackDownloadStatusUpdated", params);
      }

      @Override
      public void connected(DownloadRecord downloadRecord, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

      }

      @Override
      public void start(DownloadRecord downloadRecord) {
        WritableMap writeTrack = Arguments.createMap();
        writeTrack.merge(track);
        WritableMap params = Arguments.createMap();
        params.putMap("track", writeTrack);
        RNUtils.sendEvent(context, "XMTrackDownloadDidBegan", params);
      }

      @Override
      public void blockComplete(DownloadRecord downloadRecord) throws Throwable {

      }

      @Override
      public void retry(DownloadRecord downloadRecord, Throwable throwable, int retryingTimes, int soFarBytes) {

      }

      @Override
      public void progress(int currentOffset, int totalOffset) {
        WritableMap writeTrack = Arguments.createMap();
        writeTrack.merge(track);
        WritableMap params = Arguments.createMap();
        params.putMap("track", writeTrack);
        params.putDouble("downloadedPercent", RNDownloadHelper.convertProgress(currentOffset, totalOffset));
        RNUtils.sendEvent(context, "updateDownloadedPercent", params);
      }

      @Override
      public void completed(DownloadRecord downloadRecord) {
        WritableMap writeTrack = Arguments.createMap();
        writeTrack.merge(track);
        writeTrack.putString("downloadedSaveFilePath", downloadRecord.getFilePath());
        WritableMap params = Arguments.createMap();
        params.putMap("track", writeTrack);
        RNUtils.sendEvent(context, "XMTrackDownloadDidFinished", params);
      }

      @Override
      public void paused(DownloadRecord downloadRecord, int currentOffset, int totalOffset) {
        WritableMap writeTrack = Arguments.createMap();
        writeTrack.merge(track);
        WritableMap params = Arguments.createMap();
        params.putMap("track", writeTrack);
        RNUtils.sendEvent(context, "XMTrackDownloadDidPaused", params);
      }

      @Override
      public void error(DownloadRecord downloadRecord, Throwable throwable) {
        WritableMap writeTrack = Arguments.createMap();
        writeTrack.merge(track);
        WritableMap params = Arguments.createMap();
        params.putMap("track", writeTrack);
        RNUtils.sendEvent(context, "XMTrackDownloadDidFailed", params);
      }

      @Override
      public void warn(DownloadRecord downloadRecord) {

      }

      @Override
      public void cancel(DownloadRecord downloadRecord) {
        WritableMap writeTrack = Arguments.createMap();
        writeTrack.merge(track);
        WritableMap params = Arguments.createMap();
        params.putMap("track", writeTrack);
        RNUtils.sendEvent(context, "XMTrackDownloadDidCanceled", params);
      }
    };

    // The listener is tied to this one record; allowMobileDownload is passed through to the
    // service unchanged.
    downloadService().download(allowMobileDownload, downloadStatusListener, newRecord);
  }

  @ReactMethod
  public void downloadTracks(ReadableArray tracks, boolean allowInCellar) {
    List<DownloadRecord> records = RNDownloadHelper.createRecordList(tracks);
    downloadService().download(allowInCellar, null, records.toArray(new DownloadRecord[0]));
  }

  @ReactMethod
  public void pauseDownloadSingleTrack(ReadableMap track) {
    // The executor is found from a record that RNDownloadHelper rebuilds from the track map, so
    // the map must carry the fields that helper reads.
    IExcutor excutor = downloadService().getDownloadExcutor(RNDownloadHelper.createDownRecord(track));
    excutor.pause();
  }

  @ReactMethod
  public void pauseDownloadTracksInAlbum(int albumId) {
    // Album-wide pause, resume, cancel and clear are handled by RNDownloadHelper with the current
    // service.
    RNDownloadHelper.pauseDownloadTracksInAlbum(albumId, downloadService());
  }

  @ReactMethod
  public void pauseAllDownloads() {
    List<IExcutor> list = downloadService().getAllDownload();
    // A null or empty list means there is nothing to pause.
    if (list != null && !list.isEmpty()) {
      for (IExcutor excutor : list) {
        excutor.pause();
      }
    }
  }

  @ReactMethod
  public void resumeDownloadSingleTrack(ReadableMap track) {
    IExcutor excutor = downloadService().getDownloadExcutor(RNDownloadHelper.createDownRecord(track));
    // Resuming means calling start on the existing executor found for the track.
    excutor.start();
  }

  @ReactMethod
  public void resumeDownloadTracks(ReadableArray tracks) {
    RNDownloadHelper.resumeDownloadTracks(tracks, downloadService());
  }

  @ReactMethod
  public void resumeDownloadTracksInAlbum(int albumId) {
    RNDownloadHelper.resumeDownloadTracksInAlbum(albumId, downloadService());
  }

  @ReactMethod
  public void resumeAllDownloads() {
    List<IExcutor> list = downloadService().getAllDownload();
    if (list != null && !list.isEmpty()) {
      for (IExcutor excutor : list) {
        excutor.start();
      }
    }
  }

  @ReactMethod
  public void cancelDownloadSingleTrack(ReadableMap track) {
    IExcutor excutor = downloadService().getDownloadExcutor(RNDownloadHelper.createDownRecord(track));
    // The executor is paused before delete, so an active transfer is stopped before its task is
    // removed.
    excutor.pause();
    excutor.delete();
  }

  @ReactMethod
  public void cancelDownloadTracks(ReadableArray tracks) {
    // A null array returns at once; null entries inside it are skipped, and the other tracks are
    // still cancelled.
    if (tracks == null) {
      return;
    }

    for (int i = 0; i < tracks.size(); i++) {
      ReadableMap track = tracks.getMap(i);

      if (track != null) {
        IExcutor excutor = downloadService().getDownloadExcutor(RNDownloadHelper.createDownRecord(track));
        excutor.pause();
        excutor.delete();
      }
    }

  }

  @ReactMethod
  public void cancelDownloadTracksInAlbum(int albumId) {
    RNDownloadHelper.cancelDownloadTracksInAlbum(albumId, downloadService());
  }

  @ReactMethod
  public void cancelAllDownloads() {
    List<IExcutor> list = downloadService().getAllDownload();
    if (list != null && !list.isEmpty()) {
      for (IExcutor excutor : list) {
        // Null entries in the executor list are skipped, unlike in pauseAllDownloads and
        // resumeAllDownloads.
        if (excutor != null) {
          excutor.pause();
          excutor.delete();
        }
      }
    }
  }

  @ReactMethod
  public void clearDownloadAudio(ReadableMap track) {
    // Removal of the track's data is done by RNDownloadHelper, using a record rebuilt from the
    // map.
    RNDownloadHelper.clearDownloadTrack(RNDownloadHelper.createDownRecord(track), downloadService());
  }

  @ReactMethod
  public void clearDownloadTracks(ReadableArray tracks) {
    // Same null handling as cancelDownloadTracks: a null array is a no-op and null entries are
    // skipped.
    if (tracks == null) {
      return;
    }
    for (int i = 0; i < tracks.size(); i++) {
      ReadableMap track = tracks.getMap(i);
      if (track != null) {
        RNDownloadHelper.clearDownloadTrack(RNDownloadHelper.createDownRecord(track), downloadService());
      }
    }
  }

  @ReactMethod
  public void clearDownloadAlbum(int albumId) {
    RNDownloadHelper.clearDownloadAlbum(albumId, downloadService());
  }

  @ReactMethod
  public void clearAllDownloads() {
    // Runs in three steps in this order. Executors are stopped first, so none is still writing
    // when files are removed. Then each record's file is deleted. Last, the record store is
    // emptied, because the file paths can only be read from records that still exist.
    List<IExcutor> list = downloadService().getAllDownload();
    if (list != null && !list.isEmpty()) {
      for (IExcutor excutor : list) {
        if (excutor != null) {
          excutor.pause();
          excutor.delete();
        }
      }
    }
    List<DownloadRecord> records = downloadService().getAllRecord();
    for (DownloadRecord record : records) {
      String filePath = record.getFilePath();
      // Records with no file path, or whose file is already gone, are passed over; the result of
      // file.delete is not checked.
      if (!TextUtils.isEmpty(filePath)) {
        File file = new File(filePath);
        if (file.exists()) {
          file.delete();
        }
      }
    }
    downloadService().deleteAllRecord();
  }

  @ReactMethod
  public void getSingleTrackDownloadStatus(int trackId, Promise promise) {
    // The kind is fixed to "track", so only records stored under that kind are found by this
    // lookup.
    long unitId = RNUtils.buildUnitId("track", trackId);
    DownloadRecord record = downloadService().getRecord(unitId);
    promise.resolve(RNDownloadHelper.createTrackDownStatus(record));
  }

  @ReactMethod
  public void getBatchTrackDownloadStatus(ReadableArray tracksId, Promise promise) {
    // The result map is keyed by track id as a string, for example { "11": {...} }. A null id
    // array resolves to an empty map.
    WritableMap map = Arguments.createMap();
    if (tracksId != null) {
      for (int i = 0; i < tracksId.size(); i++) {
        int trackId = tracksId.getInt(i);
        long unitId = RNUtils.buildUnitId("track", trackId);
        DownloadRecord record = downloadService().getRecord(unitId);
        map.putMap(String.valueOf(trackId), RNDownloadHelper.createTrackDownStatus(record));
      }
    }
    promise.resolve(map);
  }

  @ReactMethod
  public void getTrackInAlbumDownloadStatus(int albumId, Promise promise) {
    RNDownloadHelper.getTrackInAlbumDownloadStatus(albumId, downloadService(), promise);
  }

  @ReactMethod
  public void getAllDownloadStatus(Promise promise) {
    WritableMap map = Arguments.createMap();
    List<DownloadRecord> records = downloadService().getAllRecord();
    if (records != null && !records.isEmpty()) {
      for (DownloadRecord record : records) {
        // Keyed by content id only, so two records with the same content id leave just the last
        // one in the map.
        map.putMap(String.valueOf(record.getContentId()), RNDownloadHelper.createTrackDownStatus(record));
      }
    }
    promise.resolve(map);
  }

  @ReactMethod
  public void getDownloadedTracks(Promise promise) {
    List<DownloadRecord> records = downloadService().getAllRecord();
    if (records == null || records.isEmpty()) {
      promise.resolve(Arguments.createArray());
      return;
    }
    // For finished ids 11 and 12 the builder holds "11,12,", and the trailing comma is removed
    // further down to give "11,12".
    StringBuilder tracksIdStr = new StringBuilder();
    for (DownloadRecord record : records) {
      // status 4: download finished
      if (record.getStatus() == 4) {
        tracksIdStr.append(record.getContentId()).append(",");
      }
    }
    // An empty builder means no record is finished, so the promise settles with an empty array and
    // no request is sent.
    if (tracksIdStr.length() <= 0) {
      promise.resolve(Arguments.createArray());
      return;
    }
    tracksIdStr.delete(tracksIdStr.length() - 1, tracksIdStr.length());
    Map<String, String> param = new HashMap<>();
    param.put("ids", tracksIdStr.toString());
    // The promise is settled later, from the request callback, not before this method returns.
    CommonRequest.getBatchTracks(param, new IDataCallBack<BatchTrackList>() {
      @Override
      public void onSuccess(@Nullable BatchTrackList batchTrackList) {
        if (batchTrackList == null) {
          Log.e(TAG, "onSuccess: BatchTrackList is null");
          promise.reject(TAG, "BatchTrackList is null");
          return;
        }
        List<Track> readyList = new ArrayList<>();
        List<Track> tracks = batchTrackList.getTracks();
        if (tracks != null && !tracks.isEmpty()) {
          for (Track track : tracks) {
            long dataId = track.getDataId();
            // Every fetched track is compared with every record. A track is added once for each
            // finished record with a matching content id, so duplicate records give duplicate
            // entries.
            for (DownloadRecord record : records) {
              if (dataId == record.getContentId() && record.getStatus() == 4) {
                track.setDownloadedSaveFilePath(record.getFilePath());
                track.setDownloadStatus(record.getStatus());
                track.setDownloadTime(record.getFinishTime());
                track.setDownloadSize(record.getTotalSize());
                readyList.add(track);
              }
            }
          }
        }
        // The matched tracks carry local file path, status, finish time and total size copied from
        // their records.
        promise.resolve(RNUtils.createArrayFromObject(readyList));
      }

      @Override
      public void onError(int i, String s) {
        // The error code is turned into a string to serve as the rejection code, and the message
        // is passed through as is.
        promise.reject(String.valueOf(i), s);
      }
    });
  }

  @ReactMethod
  public void getDownloadedAlbums(Promise promise) {
    List<DownloadRecord> records = downloadService().getAllRecord();
    if (records == null || records.isEmpty()) {
      promise.resolve(Arguments.createArray());
      return;
    }
    StringBuilder tracksIdStr = new StringBuilder();
    for (DownloadRecord record : records) {
      // Uses the same finished-status filter and id list as getDownloadedTracks.
      if (record.getStatus() == 4) {
        tracksIdStr.append(record.getContentId()).append(",");
      }
    }
    if (tracksIdStr.length() <= 0) {
      promise.resolve(Arguments.createArray());
      return;
    }
    tracksIdStr.delete(tracksIdStr.length() - 1, tracksIdStr.length());
    Map<String, String> param = new HashMap<>();
    param.put("ids", tracksIdStr.toString());
    CommonRequest.getBatchTracks(param, new IDataCallBack<BatchTrackList>() {
      @Override
      public void onSuccess(@Nullable BatchTrackList batchTrackList) {
        if (batchTrackList == null) {
          Log.e(TAG, "onSuccess: BatchTrackList is null");
          promise.reject(TAG, "BatchTrackList is null");
          return;
        }
        List<Object> readyList = new ArrayList<>();
        List<Track> tracks = batchTrackList.getTracks();
        if (tracks != null && !tracks.isEmpty()) {
          for (Track track : tracks) {
            long dataId = track.getDataId();
            for (DownloadRecord record : records) {
              if (dataId == record.getContentId() && record.getStatus() == 4) {
                // Albums are collected one per matched track with no merging, so two finished
                // tracks from one album put that album in the list twice.
                readyList.add(track.getAlbum());
              }
            }
          }
        }
        promise.resolve(RNUtils.createArrayFromObject(readyList));
      }

      @Override
      public void onError(int i, String s) {
        promise.reject(String.valueOf(i), s);
      }
    });
  }

  /**
   * 获取专辑下已下载的声音信息
   *
   * @param albumId
   * @param promise
   */
  @ReactMethod
  public void getDownloadedTrackInAlbum(int albumId, Promise promise) {
    // Unlike the two methods above, this one asks the server for the album's track list first and
    // filters by local records afterwards.
    Map<String, String> param = new HashMap<>();
    param.put("album_id", String.valueOf(albumId));

    CommonRequest.getTracks(param, new IDataCallBack<TrackList>() {
      @Override
      public void onSuccess(@Nullable TrackList trackList) {
        if (trackList == null) {
          Log.e(TAG, "onSuccess: TrackList is null");
          promise.reject(TAG, "TrackList is null");
          return;
        }
        List<Track> readyList = new ArrayList<>();
        // Records are read inside the callback, so the match uses the download state at the time
        // the response arrives.
        List<DownloadRecord> records = downloadService().getAllRecord();
        List<Track> tracks = trackList.getTracks();
        // An empty or missing track list settles with an empty array rather than a rejection.
        if (tracks == null || tracks.isEmpty()) {
          promise.resolve(Arguments.createArray());
          return;
        }
        for (Track track : tracks) {
          // Null tracks in the response are skipped instead of stopping the loop.
          if (track == null) {
            continue;
          }
          long dataId = track.getDataId();
          for (DownloadRecord record : records) {
            // A track is kept only when a record with the same content id is finished, and that
            // record's file path, status, finish time and total size are copied onto it.
            if (dataId == record.getContentId() && record.getStatus() == 4) {
              track.setDownloadedSaveFilePath(record.getFilePath());
              track.setDownloadStatus(record.getStatus());
              track.setDownloadTime(record.getFinishTime());
              track.setDownloadSize(record.getTotalSize());
              readyList.add(track);
            }
          }
        }

        promise.resolve(RNUtils.createArrayFromObject(readyList));
      }

      @Override
      public void onError(int i, String s) {
        promise.reject(String.valueOf(i), s);
      }
    });
  }

}
