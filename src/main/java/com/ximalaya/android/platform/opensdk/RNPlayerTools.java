/*
 * Static helpers that connect the React Native layer to the SDK's XmPlayerManager singleton. The
 * album and radio entry points first fetch a track list or schedule asynchronously through
 * CommonRequest, then hand the result to playList or playSchedule in the success callback. A
 * request error is logged, shown as a toast or ignored, and the caller is never notified. getInfo
 * reads the current player state into a WritableMap. getNeedTrack, convertFromPlayModel and
 * convertPlayerStatus translate SDK values into the integers the upper layer expects, and
 * convert2PlayMode maps those integers back.
 */
package com.ximalaya.android.platform.opensdk;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.Arguments;
import com.google.gson.Gson;
import com.ximalaya.android.platform.utils.RNUtils;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioListById;
import com.ximalaya.ting.android.opensdk.model.live.schedule.Schedule;
import com.ximalaya.ting.android.opensdk.model.live.schedule.ScheduleList;
import com.ximalaya.ting.android.opensdk.model.track.CommonTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl.PlayMode;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerConfig;
import com.ximalaya.ting.android.opensdk.util.Logger;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RNPlayerTools {
    private static final String LOG_TAG = "RNPlayerTools";
    private static Gson gson = new Gson();

    /**
     * 直播调用
     * 请求电台的节目列表，并从第一个节目开始播放
     *
     * @param context
     * @param schedule
     */
    public static void goPlayRadio(final Context context, Radio radio) {
        // A data id of 0 is treated as "no radio", so no request is sent.
        if (context == null || radio == null || radio.getDataId() == 0) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        // The id is sent as a decimal string, for example 123 becomes "123".
        params.put("radio_id", radio.getDataId() + "");

        CommonRequest.getSchedules(params, new IDataCallBack<ScheduleList>() {
            @Override
            public void onSuccess(ScheduleList scheduleList) {
                if (scheduleList == null) {
                    return;
                }
                List<Schedule> list = scheduleList.getmScheduleList();
                // An empty schedule plays nothing and reports nothing.
                if (list.size() == 0) {
                    return;
                }

                // Playback starts from the first schedule entry, index 0.
                XmPlayerManager.getInstance(context).playSchedule(list, 0);
            }

            // A failed schedule request is swallowed: nothing plays and nothing is logged.
            @Override
            public void onError(int i, String s) {
            }
        });
    }

    /**
     * 按专辑id播放专辑
     *
     * @param context
     * @param albumId
     * @param startTrack
     */
    public static void goPlayAlbum(final Context context, long albumId, final int startTrack) {
        // Wraps the id in an Album that carries only the id, so the overload below applies the
        // same checks.
        Album album = new Album();
        album.setId(albumId);
        goPlayAlbum(context, album, startTrack);
    }

    /**
     * 播放某专辑
     *
     * @param context
     * @param album 专辑的实体类
     * @param startTrack 第几首下标
     */
    public static void goPlayAlbum(final Context context, Album album, final int startTrack) {
        // An id of 0 or below is rejected before any request is made.
        if (context == null || album == null || album.getId() <= 0) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put(OpenSDKConstant.Services.ALBUM_ID, "" + album.getId());
        // Only page 1 is requested, so the play list holds just that first page of the album.
        params.put(OpenSDKConstant.Services.PAGE, "1");
        CommonRequest.getTracks(params, new IDataCallBack<TrackList>() {
            @Override
            public void onSuccess(TrackList trackList) {
                if (trackList == null || trackList.getTracks() == null || trackList.getTracks().size() == 0) {
                    Logger.e(LOG_TAG, "doPlayAlbum Get null Album");
                    // The toast runs inside the request callback, using the context that was
                    // passed in.
                    Toast.makeText(context, "专辑已删除或下架", Toast.LENGTH_SHORT).show();
                    return;
                }
                int playPosition = 0;
                // startTrack is an index into that first page. A negative value, or a value at or
                // above the page size, starts from 0. For example, -1 starts at 0.
                if (startTrack >= 0 && startTrack < trackList.getTracks().size()) {
                    playPosition = startTrack;
                }
                // The application context is used, so the player is not tied to the calling
                // activity.
                XmPlayerManager.getInstance(context.getApplicationContext()).playList(trackList, playPosition);
            }

            @Override
            public void onError(int code, String message) {
                Logger.e(LOG_TAG, "doPlayAlbum Get Album Error code:" + code + ", message:" + message);
            }
        });
    }

    /**
     * 播放某专辑中某一个具体的声音
     *
     * @param context
     * @param albumId 专辑的id
     * @param trackId 声音的id
     */
    public static void goPlayTrackFromAlbum(final Context context, long albumId, final int trackId) {
        // Same wrapping as the id-based goPlayAlbum.
        Album album = new Album();
        album.setId(albumId);
        goPlayTrackFromAlbum(context, album, trackId);
    }

    /**
     * Fetches the album's first page and plays it starting at the track whose id matches trackId.
     * If no track in that page matches, index stays 0 and playback starts at the first track.
     */
    public static void goPlayTrackFromAlbum(final Context context, Album album, final int trackId) {
        if (context == null || album == null || album.getId() <= 0) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put(OpenSDKConstant.Services.ALBUM_ID, "" + album.getId());
        params.put(OpenSDKConstant.Services.PAGE, "1");
        CommonRequest.getTracks(params, new IDataCallBack<TrackList>() {
            @Override
            public void onSuccess(TrackList trackList) {
                if (trackList == null || trackList.getTracks() == null || trackList.getTracks().size() == 0) {
                    Logger.e(LOG_TAG, "doPlayAlbum Get null Album");
                    Toast.makeText(context, "专辑已删除或下架", Toast.LENGTH_SHORT).show();
                    return;
                }

                List<Track> list = trackList.getTracks();
                int index = 0;
                for (int i = 0; i < list.size(); i++) {
                    Track track = list.get(i);
                    // The int trackId is widened to long for the comparison. The first match wins.
                    if (track.getDataId() == trackId) {
                        index = i;
                        break;
                    }
                }
                XmPlayerManager.getInstance(context.getApplicationContext()).playList(trackList, index);
            }

            @Override
            public void onError(int code, String message) {
                Logger.e(LOG_TAG, "doPlayAlbum Get Album Error code:" + code + ", message:" + message);
            }
        });
    }

    /**
     * Description: 以单个声音作为播放列表播放
     *
     * @param context 上下文
     * @param track   点击的声音
     */
    public static void playTrack(Context context, Track track) {
        if (track == null) {
            return;
        }
        // Plays a one-element list built with Collections.singletonList, so that track is the
        // whole play list.
        XmPlayerManager.getInstance(context.getApplicationContext()).playList(Collections.singletonList(track), 0);
    }

    public static void playTrack(Context context, List<Track> currentPlayList, int index) {
        playTrack(context, currentPlayList, index, true);
    }

    /**
     * @param currentPlayList 当前页面正在展示的声音列表
     * @param index           要播放的声音下标
     */
    public static void playTrack(Context context, List<Track> currentPlayList, int index, boolean isToastError) {
        if (currentPlayList == null || currentPlayList.isEmpty()) {
            Log.e(LOG_TAG, "playTrack: track list is null or empty");
            return;
        }
        // index is passed through without a range check here.
        XmPlayerManager.getInstance(context.getApplicationContext()).playList(currentPlayList, index);
    }

    /**
     * 判断专辑是否在播放中
     *
     * @param context
     * @param albumId
     * @return
     */
    public static boolean isAlbumPlaying(Context context, long albumId) {
        // Only a Track counts. A radio or schedule being played always gives false.
        PlayableModel currSound = XmPlayerManager.getInstance(context).getCurrSound();
        if (null != currSound && currSound instanceof Track) {
            Track track = (Track) currSound;
            if (XmPlayerManager.getInstance(context).isPlaying() && (track.getAlbum() != null)
                    && (track.getAlbum().getAlbumId() == albumId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the track at the current index plus move, for example 0 for the current track, -1
     * for the previous one and 1 for the next one. It returns null unless the play type is 2. With
     * the current index at 0 and move -1, the index becomes -1 and the method returns null. No
     * upper bound is checked here.
     */
    public static Track getNeedTrack(Context context, int move) {
        if (null == context) {
            return null;
        }
        // 播放类型2：声音
        if (XmPlayerManager.getInstance(context).getCurrPlayType() == 2) {
            int index = XmPlayerManager.getInstance(context).getCurrentIndex() + move;
            if (index > -1) {
                return XmPlayerManager.getInstance(context).getTrack(index);
            }
        }
        return null;
    }

    /*
     * 直播调用
     * 请求电台的节目列表，设置电台名称后播放
     */
    public static void playLiveRadio(final Context context, final Radio radio) {
        // Like goPlayRadio, but it copies the radio's name onto every schedule entry before
        // playing.
        if (context == null || radio == null || radio.getDataId() == 0) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("radio_id", radio.getDataId() + "");

        CommonRequest.getSchedules(params, new IDataCallBack<ScheduleList>() {
            @Override
            public void onSuccess(ScheduleList scheduleList) {
                if (scheduleList == null) {
                    return;
                }
                List<Schedule> list = scheduleList.getmScheduleList();
                // The names are set before the empty check, so an empty list just skips the loop.
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).setRadioName(radio.getRadioName());
                }
                if (list.size() == 0) {
                    return;
                }

                // Passes -1 as the start index, where goPlayRadio passes 0.
                XmPlayerManager.getInstance(context).playSchedule(list, -1);
            }

            @Override
            public void onError(int i, String s) {
            }
        });
    }

    /**
     * 播放电台，没有播放地址时先按id请求电台信息
     *
     * @param context
     */
    public static void playRadio(final Context context, Radio radio) {
        if (context == null || radio == null || radio.getDataId() == 0) {
            return;
        }

        // If any of the four stream URLs is non-empty, the radio is played as given. Only when all
        // four are empty is it fetched again by id.
        if (!(TextUtils.isEmpty(radio.getRate24AacUrl()) && TextUtils.isEmpty(radio.getRate24TsUrl())
                && TextUtils.isEmpty(radio.getRate64AacUrl()) && TextUtils.isEmpty(radio.getRate64TsUrl()))) {
            XmPlayerManager.getInstance(context).playRadio(radio);
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        // The key "ids" has the same value as OpenSDKConstant.Services.PARAM_IDS.
        params.put("ids", radio.getDataId() + "");
        CommonRequest.getRadiosByIds(params, new IDataCallBack<RadioListById>() {
            @Override
            public void onSuccess(RadioListById radioList) {
                if (radioList == null || radioList.getRadios() == null || radioList.getRadios().size() == 0) {
                    Toast.makeText(context, "找不到该广播！", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the first radio returned is played.
                XmPlayerManager.getInstance(context).playRadio(radioList.getRadios().get(0));
            }

            @Override
            public void onError(int i, String s) {
                // A request error shows the same toast as an empty result.
                Toast.makeText(context, "找不到该广播！", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Passes everything straight to playList with no null or range checks.
     */
    public static void playCommonList(Context context, CommonTrackList list, int index) {
        XmPlayerManager.getInstance(context).playList(list, index);
    }

    public static float getVolume(Context context) {

        // Volume is the music stream's current level divided by its maximum. For example, level 7
        // with a maximum of 15 gives about 0.467.
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float volume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return volume;
    }

    public static boolean getUsingHighQualityUrl(Context context) {
        // 播放类型2：声音，3：电台
        if (XmPlayerManager.getInstance(context).getCurrPlayType() == 2) {
            return XmPlayerConfig.getInstance(context).isUseTrackHighBitrate();
        } else if (XmPlayerManager.getInstance(context).getCurrPlayType() == 3) {
            return XmPlayerConfig.getInstance(context).isUseRadioHighBitrate();
        }
        return false;
    }

    /**
     * 保留5位小数
     * @param cur
     * @param total
     * @return
     */
    public static double convertProgress(int cur, int total){
        // Without this guard, the float division would give Infinity or NaN, and new BigDecimal
        // rejects those with a NumberFormatException.
        if (total == 0){
            return 0;
        }
        // The division is done in float and then rounded half-up to 5 places. For example, cur 1
        // and total 3 give 0.33333334f, which becomes 0.33333.
        BigDecimal bd = new BigDecimal((float)cur / total);
        return bd.setScale(5, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static WritableMap getInfo(Context context, boolean usingStartFromAppointedTime, float appointedTime, float playRate) {
        WritableMap info = Arguments.createMap();
        // A null context returns an empty map.
        if(null != context){
            XmPlayerManager manager = XmPlayerManager.getInstance(context);
            info.putInt("trackPlayMode", convertFromPlayModel(manager.getPlayMode()));
            info.putDouble("volume", getVolume(context));
            info.putBoolean("usingHighQualityUrl", getUsingHighQualityUrl(context));

            info.putBoolean("usingResumeFromStart", XmPlayerConfig.getInstance(context).isBreakpointResume());
            info.putBoolean("usingStartFromAppointedTime", usingStartFromAppointedTime);
            info.putDouble("appointedTime", appointedTime);

            info.putDouble("totalCacheSize", XmPlayerManager.getPlayCacheSize());
            info.putDouble("playRate", playRate);

            info.putArray("playList", RNUtils.createArrayFromObject(manager.getPlayList()));
            // The current, previous and next tracks come from getNeedTrack with offsets 0, -1 and
            // 1. Each is null unless a track list is playing.
            info.putMap("currentTrack", RNUtils.createMapFromObject(getNeedTrack(context, 0)));
            info.putMap("prevTrack", RNUtils.createMapFromObject(getNeedTrack(context, -1)));
            info.putMap("nextTrack", RNUtils.createMapFromObject(getNeedTrack(context, 1)));
            info.putBoolean("hasNextTrack", manager.hasNextSound());
            info.putBoolean("hasPrevTrack", manager.hasPreSound());
            info.putInt("playerState", convertPlayerStatus(manager.getPlayerStatus()));
            // livePlayerState is computed from the same status as playerState, so the two are
            // always equal here.
            info.putInt("livePlayerState", convertPlayerStatus(manager.getPlayerStatus()));
        }

        return info;
    }

    /**
     * Maps the SDK play mode to 0 for list, 1 for single loop, 2 for random and 3 for list loop.
     * Any other enum value stays 0. A null mode throws NullPointerException from the switch.
     */
    public static int convertFromPlayModel(PlayMode playMode) {
        int ret = 0;
        switch (playMode) {
            case PLAY_MODEL_LIST:
                ret = 0;
                break;
            case PLAY_MODEL_SINGLE_LOOP:
                ret = 1;
                break;
            case PLAY_MODEL_RANDOM:
                ret = 2;
                break;
            case PLAY_MODEL_LIST_LOOP:
                ret = 3;
                break;
        }
        return ret;
    }

    /**
     * The inverse of convertFromPlayModel. The default label falls through to case 0, so any
     * unknown value, such as -1 or 7, gives list mode.
     */
    public static PlayMode convert2PlayMode(int mode) {
        switch (mode) {
            default:
            case 0:
                return PlayMode.PLAY_MODEL_LIST;
            case 1:
                return PlayMode.PLAY_MODEL_SINGLE_LOOP;
            case 2:
                return PlayMode.PLAY_MODEL_RANDOM;
            case 3:
                return PlayMode.PLAY_MODEL_LIST_LOOP;
        }
    }

    /**
     * 将播放器状态转换为上层状态：2、5、9 转为 1，3 转为 0，其余为 2
     *
     * @param status
     * @return
     */
    public static int convertPlayerStatus(int status) {
        // For example, status 3 returns 0, status 9 returns 1 and status 7 keeps the default of 2.
        int ret = 2;
        switch (status) {
            case 2:
                ret = 1;
                break;
            case 3:
                ret = 0;
                break;
            case 5:
            case 9:
                ret = 1;
                break;
        }
        return ret;
    }
}
