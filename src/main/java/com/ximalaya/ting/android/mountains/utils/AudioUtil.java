/*
 * Process-wide singleton that tears down the floating player ball and the player, and routes audio
 * focus changes to a swappable listener. The system AudioManager only ever sees
 * mAudioFocusListener, which forwards each change to whatever proxyListener is set at callback
 * time. Requesting and abandoning focus both pass that same listener object, so the system can
 * match the two calls.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.widgets.window.playerball.PlayerBallView;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

public class AudioUtil {

    private static AudioUtil instance = new AudioUtil();

    public static AudioUtil getInstance() {
        return instance;
    }

    public void removeQFPlayerBall() {
        try {
            // The ball is destroyed only when a cached one exists and is showing. Because both
            // steps share one try, an exception from destroy skips the timer release.
            if (PlayerBallView.getCachePlayBall() != null && PlayerBallView.getCachePlayBall().isShowing()) {
                PlayerBallView.getCachePlayBall().destroy();
            }
            QFPlayerManager.releaseTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseQFPlayer() {
        Context context = MainApplication.getInstance();
        // Pause, stop and playlist reset run only while playing, so a paused player keeps its
        // playlist.
        if (XmPlayerManager.getInstance(context).isPlaying()) {
            XmPlayerManager.getInstance(context).pause();
            XmPlayerManager.getInstance(context).stop();
            XmPlayerManager.getInstance(context).resetPlayList();

        }
    }

    private OnAudioFocusChangeListener proxyListener;

    @SuppressLint("NewApi")
    public void setProxyListener(OnAudioFocusChangeListener proxyListener) {
        this.proxyListener = proxyListener;
    }

    public OnAudioFocusChangeListener getProxyListener() {
        return proxyListener;
    }


    public void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) MainApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }
    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) MainApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(mAudioFocusListener);
        }
    }

    /**
     * If no proxy is set, focus changes are silently dropped.
     */
    public AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (proxyListener != null) {
                proxyListener.onAudioFocusChange(focusChange);
            }
        }
    };
}
