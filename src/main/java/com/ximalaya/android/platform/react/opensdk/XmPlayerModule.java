/*
 * Exposes the Ximalaya XmPlayerManager and XmPlayerConfig singletons to React Native JavaScript,
 * and also acts as a player status listener that turns playback callbacks into named events sent
 * through RNUtils.sendEvent. The JavaScript-facing methods either act on the player directly,
 * delegate to RNPlayerTools, or fetch tracks through CommonRequest and then play them. Two fields,
 * usingStartFromAppointedTime and appointedTime, are set from JavaScript and read later by
 * onSoundPrepared, which seeks after a sound is prepared, and by getInfo. Values go back through a
 * Promise, and the player and config are looked up from the application context on each call
 * rather than cached.
 */
package com.ximalaya.android.platform.react.opensdk;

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
import com.google.gson.Gson;
import com.ximalaya.android.platform.opensdk.RNPlayerTools;
import com.ximalaya.android.platform.utils.RNUtils;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerConfig;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;
import com.ximalaya.ting.android.player.PlayerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ReactModule(name = XmPlayerModule.NAME)
public class XmPlayerModule extends ReactContextBaseJavaModule implements IXmPlayerStatusListener {
  public static final String NAME = "RN_XMSDKPlayer";
  private static final String TAG = "XmPlayerModule";

  /**
   * The start-from-time settings live only on this module instance. They are not written into
   * XmPlayerConfig, and a new instance starts with false and 0.
   */
  private boolean usingStartFromAppointedTime = false;
  private float appointedTime;
  /**
   * Created lazily by gson() and reused for the track JSON in replacePlayList and onError.
   */
  private Gson mGson;

  public XmPlayerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Every module instance adds itself as a listener. releasePlayer or module teardown removes it.
    playerManager().addPlayerStatusListener(this);
  }

  @Override
  public void onCatalystInstanceDestroy() {
    // The listener is removed when the React instance is torn down, so player callbacks no longer
    // reach a destroyed context.
    playerManager().removePlayerStatusListener(this);
  }

  /*************************************************
   *      Track Player
   *************************************************/

  @ReactMethod
  public void playWithTrack(ReadableMap track, ReadableArray playList) {
    // The requested track arrives as a React map and is converted to a Track; if conversion fails,
    // nothing is played.
    Track needTrack = RNUtils.mapCastObjectBean(track, Track.class);
    if (null == needTrack) {
      Log.e(TAG, "playWithTrack: json convert error ");
      return;
    }

    ArrayList<Track> trackList = new ArrayList<>();
    int needPlayIndex = -1;
    try {
      if (null != playList) {
        int count = playList.size();
        if (count > 0) {
          for (int index = 0; index < count; index++) {
            ReadableMap map = playList.getMap(index);
            if (map != null) {
              // needPlayIndex takes trackList.size() before the add, which is the index the
              // matching entry is about to get. Null maps are skipped and do not shift it, so
              // entries with ids 5, 7 and 9 and a track of dataId 7 give index 1. There is no
              // break, so a later duplicate id wins.
              if (map.hasKey("id") && map.getInt("id") == needTrack.getDataId()) {
                needPlayIndex = trackList.size();
              }
              trackList.add(RNUtils.mapCastObjectBean(map,Track.class));
            }
          }
        }
      }
      // a track missing from the list starts the list from its beginning
      if (trackList.size() > 0 && needPlayIndex == -1) {
        needPlayIndex = 0;
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    // A non-empty list plays from needPlayIndex; with no usable list, the single converted track
    // is played on its own.
    if (trackList.size() > 0) {
      RNPlayerTools.playTrack(getReactApplicationContext(),trackList,needPlayIndex);
    } else {
      RNPlayerTools.playTrack(getReactApplicationContext(),needTrack);
    }
  }

  @ReactMethod
  public void playWithTrackId(int trackId) {
    List<Track> playList = playerManager().getPlayList();
    int needPlayIndex = -1;
    // Finds the first entry in the current playlist with this dataId and plays it by index,
    // keeping the rest of the list. Only an empty list or a missing match falls back to a server
    // request.
    if (null != playList && !playList.isEmpty()) {
      for (int index = 0; index < playList.size(); index++) {
        if (playList.get(index) != null && trackId == playList.get(index).getDataId()) {
          needPlayIndex = index;
          break;
        }
      }
      if (needPlayIndex > -1) {
        playerManager().play(needPlayIndex);
        return;
      }
    }
    Log.w(TAG, "playWithTrackId: playList is empty , request the track of " + trackId + " from server");
    Map<String,String> params = new HashMap<>();
    // The id goes in the "ids" parameter of a batch lookup, and only the first returned track is
    // played, as a single track.
    params.put("ids",String.valueOf(trackId));
    CommonRequest.getBatchTracks(params, new IDataCallBack<BatchTrackList>() {
      @Override
      public void onSuccess(@Nullable BatchTrackList batchTrackList) {
        if (batchTrackList != null) {
          if (batchTrackList.getTracks() != null && batchTrackList.getTracks().size() > 0) {
            Track track = batchTrackList.getTracks().get(0);
            if (null != track) {
              RNPlayerTools.playTrack(getReactApplicationContext(), track);
            }
          }
        }
      }

      @Override
      public void onError(int i, String s) {
        // A failed lookup is only logged; the caller gets no event or result.
        Log.e(TAG, "playWithTrackId: don't have a Track match this trackId " + trackId);
      }
    });
  }

  @ReactMethod
  public void recoverPlayHistory(int trackId, int albumId, Promise promise) {
    Map<String, String> param = new HashMap<>();
    // Only the album id is sent, so trackId is used solely to choose the start index within the
    // returned tracks.
    param.put("album_id", String.valueOf(albumId));
    CommonRequest.getTracks(param, new IDataCallBack<TrackList>() {

      @Override
      public void onSuccess(@Nullable TrackList trackList) {
        if (trackList != null) {
          List<Track> tracks = trackList.getTracks();
          // The promise resolves with the album's tracks before the playlist is set. The start
          // index defaults to 0: with track ids 11, 12 and 13, a trackId of 12 gives index 1 and a
          // trackId of 99 gives 0.
          promise.resolve(RNUtils.createArrayFromObject(tracks));
          int needPlayIndex = 0;
          for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i) != null && tracks.get(i).getDataId() == trackId) {
              needPlayIndex = i;
              break;
            }
          }
          playerManager().setPlayList(tracks, needPlayIndex);
        } else {
          Log.e(TAG, "onSuccess: TrackList is null");
          promise.reject("emptyList", "response list is null");
        }
      }

      @Override
      public void onError(int i, String s) {
        Log.e(TAG, "onError: " + s);
        promise.reject(String.valueOf(i), s);
      }
    });
  }

  @ReactMethod
  public void playWithDecryptedUrl(String url) {
    if (!TextUtils.isEmpty(url)) {
      // Builds a bare Track carrying only the given URL as playUrl32 and the kind "track", with no
      // id or title.
      Track needTrack = new Track();
      needTrack.setPlayUrl32(url);
      needTrack.setKind("track");
      RNPlayerTools.playTrack(getReactApplicationContext().getApplicationContext(), needTrack);
    } else {
      Log.e(TAG, "playWithDecryptedUrl:  url is null or empty ");
    }
  }

  @ReactMethod
  public void pauseTrackPlay() {
    playerManager().pause();
  }

  @ReactMethod
  public void resumeTrackPlay() {
    playerManager().play();
  }

  @ReactMethod
  public void stopTrackPlay() {
    playerManager().stop();
  }

  @ReactMethod
  public void seekToTime(int secondTime) {
    // JavaScript passes whole seconds and the player takes milliseconds, so 90 becomes 90000.
    playerManager().seekTo(secondTime * 1000);
  }

  @ReactMethod
  public void getPlayerState(Promise promise) {
    promise.resolve(RNPlayerTools.convertPlayerStatus(playerManager().getPlayerStatus()));
  }

  @ReactMethod
  public void getLivePlayerState(Promise promise) {
    // Same query as getPlayerState; no separate live-player status is read.
    promise.resolve(RNPlayerTools.convertPlayerStatus(playerManager().getPlayerStatus()));
  }

  @ReactMethod
  public void setVolume(float volume) {
    // The same value is used for the left and the right channel.
    playerManager().setVolume(volume, volume);
  }

  @ReactMethod
  public void getVolume(Promise promise) {
    promise.resolve(RNPlayerTools.getVolume(getReactApplicationContext().getApplicationContext()));
  }

  @ReactMethod
  public void getPlayRate(Promise promise) {
    promise.resolve(playerManager().getTempo());
  }

  @ReactMethod
  public void setPlayRate(float rate) {
    // Zero or negative rates are ignored, leaving the current tempo in place.
    if (rate > 0) {
      playerManager().setTempo(rate);
    }
  }

  @ReactMethod
  public void resetPlaySpeed() {
    playerManager().setTempo(1f);
  }

  @ReactMethod
  public void getUsingHighQualityUrl(Promise promise) {
    promise.resolve(RNPlayerTools.getUsingHighQualityUrl(getReactApplicationContext().getApplicationContext()));
  }

  @ReactMethod
  public void setUsingHighQualityUrl(boolean isUsing) {
    // Applies to whatever kind is playing now. Play type 2 updates the track high-bitrate setting,
    // type 3 updates the radio one, and any other type changes nothing.
    if (playerManager().getCurrPlayType() == 2) {
      playerConfig().setUseTrackHighBitrate(isUsing);
    } else if (playerManager().getCurrPlayType() == 3) {
      playerConfig().setUseRadioHighBitrate(isUsing);
    }
  }

  @ReactMethod
  public void getUsingResumeFromStart(Promise promise) {
    promise.resolve(playerConfig().isBreakpointResume());
  }

  @ReactMethod
  public void setUsingResumeFromStart(boolean isResume) {
    playerConfig().setBreakpointResume(isResume);
  }

  @ReactMethod
  public void getUsingStartFromAppointedTime(Promise promise) {
    promise.resolve(usingStartFromAppointedTime);
  }

  /**
   * Takes effect at the next onSoundPrepared; a sound that is already prepared is not seeked.
   */
  @ReactMethod
  public void setUsingStartFromAppointedTime(boolean isUsing) {
    this.usingStartFromAppointedTime = isUsing;
  }

  @ReactMethod
  public void setAppointedTime(float time) {
    // The time is in seconds and may be fractional, so 12.5 seeks to 12500 ms in onSoundPrepared.
    // A value of zero or less disables the seek even when the flag is on.
    appointedTime = time;
  }

  @ReactMethod
  public void getAppointedTime(Promise promise) {
    promise.resolve(appointedTime);
  }

  @ReactMethod
  public void playList(Promise promise) {
    promise.resolve(RNUtils.createArrayFromObject(playerManager().getPlayList()));
  }

  @ReactMethod
  public void currentTrack(Promise promise) {
    // currentTrack, nextTrack and prevTrack differ only in the offset 0, 1 or -1 passed to
    // RNPlayerTools.getNeedTrack; each result is converted by RNUtils.createMapFromObject.
    promise.resolve(RNUtils.createMapFromObject(RNPlayerTools.getNeedTrack(getReactApplicationContext().getApplicationContext(), 0)));
  }

  @ReactMethod
  public void nextTrack(Promise promise) {
    promise.resolve(RNUtils.createMapFromObject(RNPlayerTools.getNeedTrack(getReactApplicationContext().getApplicationContext(), 1)));
  }

  @ReactMethod
  public void prevTrack(Promise promise) {
    promise.resolve(RNUtils.createMapFromObject(RNPlayerTools.getNeedTrack(getReactApplicationContext().getApplicationContext(), -1)));
  }

  @ReactMethod
  public void setPlayMode(int mode) {
    // The integer is mapped through XmPlayListControl.PlayMode.getIndex, whereas setTrackPlayMode
    // maps it with RNPlayerTools.convert2PlayMode, so the two methods use different mappings.
    playerManager().setPlayMode(XmPlayListControl.PlayMode.getIndex(mode));
  }

  @ReactMethod
  public void setTrackPlayMode(int mode) {
    playerManager().setPlayMode(RNPlayerTools.convert2PlayMode(mode));
  }

  @ReactMethod
  public void replacePlayList(ReadableArray playList) {
    List<Track> tracks = new ArrayList<>();
    if (playList != null && playList.size() > 0) {
      for (int index = 0; index < playList.size(); index++) {
        // Unlike playWithTrack, each element here must be a JSON string, parsed with Gson; entries
        // that parse to null are dropped.
        String trackJson = playList.getString(index);
        Track track = gson().fromJson(trackJson, Track.class);
        if (null != track) {
          tracks.add(track);
        }
      }
    }
    // An empty result leaves the current playlist untouched; otherwise the new list is set with
    // start index 0.
    if (tracks.size() > 0) {
      playerManager().setPlayList(tracks, 0);
    }
  }

  @ReactMethod
  public void hasNextTrack(Promise promise) {
    promise.resolve(playerManager().hasNextSound());
  }

  @ReactMethod
  public void hasPrevTrack(Promise promise) {
    promise.resolve(playerManager().hasPreSound());
  }

  @ReactMethod
  public void playNextTrack() {
    playerManager().playNext();
  }

  @ReactMethod
  public void playPrevTrack() {
    playerManager().playPre();
  }

  @ReactMethod
  public void setAutoNexTrack(boolean isAutoNext) {
    // Overwrites any mode chosen through setPlayMode or setTrackPlayMode: true selects list loop
    // and false selects single mode.
    if (isAutoNext) {
      playerManager().setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_LIST_LOOP);
    } else {
      playerManager().setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE);
    }
  }

  @ReactMethod
  public void continuePlayFromAlbum(int albumId, int trackId) {
    RNPlayerTools.goPlayTrackFromAlbum(getReactApplicationContext().getApplicationContext(), albumId, trackId);
  }

  @ReactMethod
  public void getInfo(Promise promise) {
    // Passes the module's appointed-time settings and the current tempo, along with the context,
    // to RNPlayerTools.getInfo.
    promise.resolve(RNPlayerTools.getInfo(getReactApplicationContext().getApplicationContext(), usingStartFromAppointedTime, appointedTime, playerManager().getTempo()));
  }

  @ReactMethod
  public void releasePlayer() {
    // Only unregisters this listener and does not stop playback. Nothing re-adds the listener, so
    // this instance sends no more player events.
    playerManager().removePlayerStatusListener(this);
  }

  @ReactMethod
  public void getTotalCacheSize(Promise promise) {
    // The cache size is boxed as a Double before resolving, so it crosses the bridge as a
    // JavaScript number.
    promise.resolve(Double.valueOf(XmPlayerManager.getPlayCacheSize()));
  }

  @ReactMethod
  public void clearCacheSafely() {
    playerManager().clearPlayCache();
  }

  private XmPlayerManager playerManager() {
    return XmPlayerManager.getInstance(getReactApplicationContext().getApplicationContext());
  }

  private XmPlayerConfig playerConfig() {
    return XmPlayerConfig.getInstance(getReactApplicationContext().getApplicationContext());
  }

  @Override
  public void onPlayStart() {
    RNUtils.sendEvent(getReactApplicationContext(), "XMTrackPlayerDidPlaying");
  }

  @Override
  public void onPlayPause() {
    RNUtils.sendEvent(getReactApplicationContext(), "XMTrackPlayerDidPaused");
    // A pause while the device has no network connection also sends the bad-network event, after
    // the ordinary paused event.
    if (!PlayerUtil.isConnectNetwork(getReactApplicationContext().getApplicationContext())) {
      RNUtils.sendEvent(getReactApplicationContext(), "XMTrackPlayerDidPausePlayForBadNetwork");
    }
  }

  @Override
  public void onPlayStop() {
    RNUtils.sendEvent(getReactApplicationContext(), "XMTrackPlayerDidStopped");
  }

  @Override
  public void onSoundPlayComplete() {
    RNUtils.sendEvent(getReactApplicationContext(), "XMTrackPlayerDidEnd");
  }

  @Override
  public void onSoundPrepared() {
    RNUtils.sendEvent(getReactApplicationContext(), "XMTrackPlayerWillPlaying");
    // The seek only happens after the sound is prepared, with both the flag on and a positive
    // time. The time is in seconds and is converted to milliseconds before seeking.
    if (usingStartFromAppointedTime && appointedTime > 0) {
      Log.i(TAG, "onSoundPrepared: usingStartFromAppointedTime " + usingStartFromAppointedTime + "  " + appointedTime);
      playerManager().seekTo((int) (appointedTime * 1000));
    }
  }

  @Override
  public void onSoundSwitch(PlayableModel oldModel, PlayableModel newModel) {

  }

  @Override
  public void onBufferingStart() {
    Log.i(TAG, "onBufferingStart: ");
  }

  @Override
  public void onBufferingStop() {
  }

  @Override
  public void onBufferProgress(int percent) {
    WritableMap result = Arguments.createMap();
    result.putInt("percent", percent);
    RNUtils.sendEvent(getReactApplicationContext(), "XMTrackPlayNotifyCacheProcess", result);
  }

  @Override
  public void onPlayProgress(int currPos, int duration) {
    WritableMap result = Arguments.createMap();
    // currPos goes out unchanged under currentSecond, while percent is computed from currPos and
    // duration by RNPlayerTools.convertProgress.
    result.putDouble("percent", RNPlayerTools.convertProgress(currPos, duration));
    result.putInt("currentSecond", currPos);
    RNUtils.sendEvent(getReactApplicationContext(), "XMTrackPlayNotifyProcess", result);
  }

  @Override
  public boolean onError(XmPlayerException e) {
    WritableMap result = Arguments.createMap();
    // Reports the current track as Gson JSON next to the exception message, then returns false.
    Track needTrack = RNPlayerTools.getNeedTrack(getReactApplicationContext().getApplicationContext(), 0);
    result.putString("track",gson().toJson(needTrack));
    result.putString("error",e.getMessage());
    RNUtils.sendEvent(getReactApplicationContext(), "XMTrackPlayerDidFailedToPlayTrack", result);
    return false;
  }


  private Gson gson(){
    // Created on first use and kept for the rest of the module's life.
    if (mGson == null){
      mGson = new Gson();
    }
    return mGson;
  }

  @Override
  public String getName() {
    return NAME;
  }
}
