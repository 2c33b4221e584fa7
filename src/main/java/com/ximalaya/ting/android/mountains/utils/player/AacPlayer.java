/*
 * Plays an audio file through the background-sound player it extends, with looping off by default,
 * and reports playback progress as a fraction from 0 to 1. While playing, a runnable on a
 * main-thread Handler reschedules itself every 100 ms and sends the current position divided by
 * the duration to the listener. Pause, reset and release remove that runnable from the queue.
 * Completion reports 1 and sets the completed flag, which play and restart clear. Call init with a
 * path before play or seek.
 */
package com.ximalaya.ting.android.mountains.utils.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

public class AacPlayer extends BgSoundPlayer implements MediaPlayer.OnCompletionListener {

    private PlayProgressListener listener;
    private boolean isLoop = false;
    private boolean completed = false;
    /**
     * Bound to the main looper, so mRun, and with it every polled progress update, runs on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable mRun = new Runnable() {
        @Override public void run() {
            // Removing any pending copy before posting again keeps one tick queued, even when play
            // is called twice.
            stopRun();
            // At 30000 ms of 120000 ms this reports 0.25; a zero duration gives NaN or Infinity
            // from double division rather than an exception.
            if (listener != null) {
                try {
                    // 这里是在主线程 不需要安全判断了
                    listener.progressUpdate(getCurrPos() * 1.0 / getDuration());
                } catch (Exception e) {
                    // 忽略进度获取时的异常
                }
            }
            // The loop keeps ticking after completion until pause, reset or release removes it.
            startRun();
        }
    };

    public AacPlayer(Context context) {
        super(context);
        setOnCompletionListener(this);
    }

    public void setOnPlayProgressListener(PlayProgressListener listener) {
        this.listener = listener;
    }

    /**
     * 载入 aac 音频
     *
     * @param path 音频路径
     */
    public void init(String path) {
        BgSound bgSound = new BgSound();
        bgSound.path = path;
        // BgSoundPlayer opens bgSound.path directly, so only the path is filled in here; position
        // 0 starts at the beginning.
        super.init(bgSound, 0);
        // The base constructor turns looping on, so it is switched off here for one-shot playback.
        setLooping(false);
    }

    @Override public void setLooping(boolean isLoop) {
        super.setLooping(isLoop);
        this.isLoop = isLoop;
    }

    /**
     * 跳转到指定位置
     *
     * @param msec the offset in milliseconds from the start to seek to
     */
    public void seek(int msec) {
        // Reopens the current sound at the offset; the sound is read before initPlayer clears its
        // cached copy, so it survives the reload.
        super.init(getCurrSound(), msec);
    }

    /**
     * 跳转到指定位置
     *
     * @param msec the offset in milliseconds from the start to seek to
     * @param startPlay 是不是要开始播放
     */
    public void seek(int msec, boolean[] startPlay) {
        super.init(getCurrSound(), msec, startPlay);
    }

    /**
     * 开始播放
     */
    public void play() {
        // The tick is queued before playback starts, so the first update arrives 100 ms later.
        startRun();
        completed = false;
        super.play();
    }

    /**
     * 重新播放
     */
    @Override public void restart() {
        startRun();
        completed = false;
        super.restart();
    }

    /**
     * 暂停
     */
    public void pause() {
        super.pause();
        stopRun();
    }

    /**
     * 重置
     */
    @Override public void reset() {
        // pause stops the progress loop and releases audio focus first; the base reset then turns
        // looping back on directly on the MiniPlayer, without going through setLooping here, so
        // isLoop is not updated.
        pause();
        super.reset();
    }

    @Override public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            try {
                // Completion reports exactly 1, whatever value the last tick polled.
                listener.progressUpdate(1);
            } catch (Exception e) {

            }
        }
        completed = true;
    }

    /**
     * 播放进度监听
     */
    public interface PlayProgressListener {
        void progressUpdate(double progress);
    }

    private void startRun() {
        handler.postDelayed(mRun, 100);
    }

    private void stopRun() {
        handler.removeCallbacks(mRun);
    }

    public boolean getCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    @Override public void release() {
        // Drops any queued tick before the underlying player is released and set to null.
        handler.removeCallbacks(mRun);
        super.release();
    }
}
