/*
 * Thin wrappers over the XmPlayerManager singleton for playback control, queue building and
 * reading the current queue. A single URL or data id is wrapped in a Track with the "track" kind
 * and passed through playList. playList first gives that kind to any track that lacks one, then
 * hands the list to the player, which starts at the given index. Most methods get the manager from
 * the passed Context, while isPlaying uses the application instance.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import java.util.Arrays;
import java.util.List;

/**
 * 包含:
 * 播放和暂停, 播放和暂停是反着的
 * 播放, 当前播放任务
 */
public class PlayTools {

    /**
     * The kind given to tracks built here and to any track whose kind is empty.
     */
    private static final String TRACK_KIND = "track";

    public static void playOrPause(Context context) {
        XmPlayerManager playerManager =
                XmPlayerManager.getInstance(context);
        // Acts as a toggle: the same call pauses while playing and plays otherwise.
        if (playerManager.isPlaying()) {
            playerManager.pause();
        } else {
            playerManager.play();
        }
    }

    /**
     * 是否播放状态
     */
    public static boolean isPlaying() {
        // Uses the application instance, so it can be called without a Context.
        return XmPlayerManager.getInstance(MainApplication.getInstance()).isPlaying();
    }

    /**
     * 暂停
     */
    public static void pause(Context context) {
        XmPlayerManager.getInstance(context).pause();
    }

    public static void stop(Context context) {
        XmPlayerManager.getInstance(context).stop();
    }

    /**
     * 播放 下一曲
     */
    public static void playNext(Context context) {
        XmPlayerManager.getInstance(context).playNext();
    }

    /**
     * 播放 上一曲
     */
    public static void playPrev(Context context) {
        XmPlayerManager.getInstance(context).playPre();
    }

    /**
     * 开始播放，根据uri
     */
    public static void playUrl(Context context, String url) {
        Track track = new Track();
        // Only the 32 play URL is set. No data id is given, so the player works from the URL
        // alone.
        track.setPlayUrl32(url);
        track.setKind(TRACK_KIND);
        playTrack(context, track);
    }

    /**
     * 开始播放，根据dataId
     */
    public static void playTrackId(Context context, long dataId) {
        Track track = new Track();
        track.setDataId(dataId);
        track.setKind(TRACK_KIND);
        playTrack(context, track);
    }

    /**
     * 播放当前Track
     */
    public static void playTrack(Context context, Track track) {
        // Arrays.asList gives a fixed-size list holding one element.
        playList(context, Arrays.asList(track));
    }

    /**
     * 列表播放，从第一个开始
     */
    public static void playList(Context context, List<Track> trackList) {
        playList(context, trackList, 0);
    }

    /**
     * 列表播放，从指定index开始
     */
    public static void playList(Context context, List<Track> trackList, int index) {
        // A null or empty list does nothing. The kind loop changes the caller's Track objects
        // before the list goes to the player.
        if (null != trackList && !trackList.isEmpty()) {
            //开始播放
            for (Track trackTmp : trackList) {
                if (TextUtils.isEmpty(trackTmp.getKind())) {
                    trackTmp.setKind(TRACK_KIND);
                }
            }
            XmPlayerManager.getInstance(context).playList(trackList, index);
        }
    }

    /**
     * 播放第index个音频
     */
    public static void playIndex(Context context, int index) {
        // Any exception from the player is printed and swallowed, so callers get no failure
        // signal.
        try {
            XmPlayerManager.getInstance(context).play(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳转到指定进度
     */
    public static void seekToByPercent(Context context, float percent) {
        try {
            XmPlayerManager.getInstance(context).seekToByPercent(percent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取播放列表
     */
    public static List<Track> getPlayList(Context context) {
        return XmPlayerManager.getInstance(context).getPlayList();
    }

    /**
     * 获取当前播放任务
     */
    public static Track getPlayingTask(Context context) {
        // The player's current sound is cast to Track.
        return (Track) XmPlayerManager.getInstance(context).getCurrSoundIgnoreKind(true);
    }

    public static void changeSound(Context context) {
    }

    public static void addPlayerList(Context context, List<Track> playlist) {
        // Appends to the existing play list, while playList hands over a new list.
        XmPlayerManager.getInstance(context).addTracksToPlayList(playlist);
    }
}
