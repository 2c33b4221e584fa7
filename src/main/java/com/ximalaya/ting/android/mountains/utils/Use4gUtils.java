/*
 * Stores the user's choice to play audio or video over mobile data as two booleans in
 * QFSharedPreferencesUtil. Changing the audio choice also pushes the new value to the Flutter side
 * through XMMessageChannelManager and may show a notice dialog.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.app.Activity;

import com.ximalaya.ting.android.mountains.flutter.channel.XMMessageChannelManager;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 流量下播放音频/视频的开关
 */
public class Use4gUtils {
    private static final String PLAY_MUSIC = "use_4g_play_music";
    private static final String PLAY_VIDEO = "use_4g_play_video";

    public static boolean isUse4gPlayMusic() {
        return QFSharedPreferencesUtil.getInstance().getBoolean(PLAY_MUSIC);
    }

    /**
     * Passes a null activity, so the value is saved and dispatched but no dialog is shown.
     */
    public static void saveUse4gPlayMusic(boolean value) {
        saveUse4gPlayMusic(value, null);
    }

    public static void saveUse4gPlayMusic(boolean value,Activity activity) {
        QFSharedPreferencesUtil.getInstance().saveBoolean(PLAY_MUSIC, value);
        Map<String, Object> map = new HashMap<>();
        // The Flutter message carries the flag as 1 or 0 under params, tagged with type
        // use4gPlayMusic.
        map.put("params", value ? 1 : 0);
        map.put("type", "use4gPlayMusic");
        XMMessageChannelManager.getInstance().dispatch(map);
        // The dialog appears only when an activity is given, the network reports 4G and audio is
        // currently playing.
        if(activity != null && NetWorkStatusManager.getInstance().is4g() && XmPlayerManager.getInstance(activity).isPlaying()){
            QFPlayerManager.getInstance(activity).showWifiNoticeDialog(activity);
        }
    }

    public static boolean isUse4gPlayVideo() {
        return QFSharedPreferencesUtil.getInstance().getBoolean(PLAY_VIDEO);
    }

    public static void saveUse4gPlayVideo(boolean value) {
        QFSharedPreferencesUtil.getInstance().saveBoolean(PLAY_VIDEO, value);
    }
}
