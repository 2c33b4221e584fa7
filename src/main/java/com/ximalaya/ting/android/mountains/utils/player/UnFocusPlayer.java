/*
 * Plays local audio files through a MiniPlayer by handing it a file descriptor opened from a path;
 * the class doc says it neither takes audio focus nor starts a service. Callers init with a path
 * (whole file, an int offset, or a byte offset and length) and then call play, pause or stop; each
 * init first closes the previous stream. While playing, progress is polled on the main looper
 * every 200 ms and reported to a PlayProgressListener as position divided by duration. After
 * release() the player is null, so the null-checked methods do nothing or return defaults.
 */
package com.ximalaya.ting.android.mountains.utils.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * @Description: 不抢焦点、不启动service的朴素播放类
 * <p/>
 * {@link MiniPlayer}
 */
public class UnFocusPlayer {


    private static final String TAG = "UnFocusPlayer";

    private Context mAppCtx;
    private MiniPlayer mPlayer;
    private String mPlayPath;
    private File mBgFile;
    private AssetFileDescriptor mAFDescriptor;
    /**
     * Kept open while the player reads from its descriptor; closed only by releaseCurrentCache.
     */
    private FileInputStream mInputStream;
    private FileDescriptor mFDescriptor;


    /**
     * Bound to the main looper, so both progress runnables and the listener run on the UI thread
     * whatever thread calls play or seek.
     */
    private Handler mProgressUpdateHandler = new Handler(Looper.getMainLooper());
    private PlayProgressListener mPlayProgressListener;
    private long mOffset;
    private long mLength;
    /**
     * 上次更新进度
     */
    private double mLastProgress = 0;
    /**
     * 进度未变化时，剩余的更新次数
     */
    private int mCountTime = 10;

    /**
     * Polling loop: reports the current ratio and then schedules itself again through
     * startUpdateProgress.
     */
    private Runnable mUpdateProgressRun = new Runnable() {
        @Override
        public void run() {
            if (mPlayProgressListener != null && getDuration() != 0) {
                // Example: position 30000 ms and duration 120000 ms give 0.25; the duration check
                // above avoids dividing by zero.
                double progress = (getCurrPos() * 1.0) / (getDuration());
                // 进度长时间不变时停止轮询
                if (progress == mLastProgress && mCountTime-- <= 0) {
                    return;
                }
                mLastProgress = progress;
                mPlayProgressListener.progressUpdate((progress));
            }
            // Reached even when no listener is set or the duration is 0, so the loop keeps running
            // until stopUpdateProgress or release clears the handler.
            startUpdateProgress();
        }
    };

    /**
     * Single report with no rescheduling, posted after seek, pause and stop so the listener sees
     * the final position once the loop is cancelled.
     */
    private Runnable mUpdateProgressOneTimeRun = new Runnable() {
        @Override
        public void run() {
            if (mPlayProgressListener != null && getDuration() != 0)
                mPlayProgressListener.progressUpdate((getCurrPos() * 1.0 / getDuration()));
        }
    };


    /**
     * Keeps the application context rather than the given one, and the new player loops by
     * default.
     */
    public UnFocusPlayer(Context appCtx) {
        mAppCtx = appCtx.getApplicationContext();
        mPlayer = new MiniPlayer();
        mPlayer.setLooping(true);
    }

    public void seek(int msec) {
        if (mPlayer == null)
            return;
        mPlayer.seekTo(msec);
        mProgressUpdateHandler.post(mUpdateProgressOneTimeRun);
    }

    public void startUpdateProgress() {
        // Removing every pending message before posting means repeated play calls never stack two
        // loops; it also drops any queued one-shot update.
        mCountTime = 10;
        mProgressUpdateHandler.removeCallbacksAndMessages(null);
        mProgressUpdateHandler.postDelayed(mUpdateProgressRun, 200);
    }

    public void stopUpdateProgress() {
        mProgressUpdateHandler.removeCallbacksAndMessages(null);
    }

    public void setPlayProgressListener(PlayProgressListener playProgressListener) {
        mPlayProgressListener = playProgressListener;
    }

    /**
     * 设置流媒体类型
     */
    public void setAudioStreamType(int streamtype) {
        mPlayer.setAudioStreamType(streamtype);
    }

    /**
     * Looping is set back to true as well, matching the constructor default.
     */
    public void reset() {
        if (mPlayer != null) {
            mPlayer.setLooping(true);
            mPlayer.resetPlayer();
        }
        releaseCurrentCache();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mPlayer.setOnCompletionListener(l);
    }

    public void setPlayerStatusListener(MiniPlayer.PlayerStatusListener l) {
        if (mPlayer != null && l != null) {
            mPlayer.setPlayerStatueListener(l);
        }
    }

    public int getSessionId() {
        return mPlayer.getSessionId();
    }

    public boolean isPlaying() {
        return mPlayer != null ? mPlayer.isPlaying() : false;
    }

    public boolean isPaused() {
        return mPlayer.isPaused();
    }

    public boolean isStopped() {
        return mPlayer.isStop();
    }

    public int getDuration() {
        return mPlayer == null ? 0 : mPlayer.getDuration();
    }

    public int getCurrPos() {
        return mPlayer == null ? 0 : mPlayer.getCurrPos();
    }

    /**
     * Called at the start of each init and by reset and release: stops playback, then closes the
     * asset descriptor and the stream. Close failures are printed and ignored, and every reference
     * is nulled either way.
     */
    private void releaseCurrentCache() {
        if (mPlayer != null)
            mPlayer.stopPlay();
        mFDescriptor = null;
        if (mAFDescriptor != null) {
            try {
                mAFDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mAFDescriptor = null;
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mInputStream = null;
        mBgFile = null;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (mPlayer == null)
            return;
        mPlayer.setVolume(leftVolume, rightVolume);
    }

    /**
     * flag[0] is set to true when the player is gone or the path is empty, so the caller can tell
     * that init did nothing; an exception while opening resets the player.
     */
    private void initPlayer(String path, int offset, boolean[] flag) {
        if (mPlayer == null) {
            if (flag != null && flag.length > 0)
                flag[0] = true;
            return;
        }
        releaseCurrentCache();
        mPlayPath = path;
        if (TextUtils.isEmpty(mPlayPath)) {
            if (flag != null && flag.length > 0)
                flag[0] = true;
            return;
        }
        try {
            mBgFile = new File(mPlayPath);
            mInputStream = new FileInputStream(mBgFile);
            mFDescriptor = mInputStream.getFD();
            mPlayer.init(mFDescriptor, offset, flag);
        } catch (Exception e) {
            e.printStackTrace();
            mPlayer.resetPlayer();
        }
    }

    /**
     * A length of 0 means the whole file from byte 0, and the offset is then ignored. A length
     * past the file end is clamped, e.g. a 5000-byte file with length 8000 becomes 5000; the
     * offset itself is not checked.
     */
    private void initPlayer(String path, long offset, long length) {
        if (TextUtils.isEmpty(path))
            return;
        releaseCurrentCache();
        mPlayPath = path;
        mOffset = offset;
        mLength = length;
        try {
            mBgFile = new File(path);
            mInputStream = new FileInputStream(mBgFile);
            mFDescriptor = mInputStream.getFD();
            if (mLength != 0) {
                if (mLength > mBgFile.length()) {
                    mLength = mBgFile.length();
                }
                mPlayer.init(mFDescriptor, mOffset, mLength);
            } else {
                mPlayer.init(mFDescriptor, 0, mBgFile.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mPlayer != null)
                mPlayer.resetPlayer();
        }
    }

    public void init(String path, int offset) {
        initPlayer(path, offset, null);
    }

    public void init(String path, int offset, boolean[] flag) {
        initPlayer(path, offset, flag);
    }

    public void init(String path, long offset, long length) {
        initPlayer(path, offset, length);
    }

    public int getStatus() {
        return mPlayer != null ? mPlayer.getStatus() : -1;
    }

    /**
     * The int literals match no boolean[] overload, so this resolves to the long/long version: the
     * whole file.
     */
    public void init(String path) {
        initPlayer(path, 0, 0);
    }

    public void play() {
        if (mPlayer != null) {
            startUpdateProgress();
            mPlayer.startPlay();
        }
    }

    /**
     * Opens the file and starts playing at once; if init failed, startPlay is still called on the
     * reset player.
     */
    public void play(String path, long offset, long length) {
        init(path, offset, length);
        if (mPlayer != null) {
            startUpdateProgress();
            mPlayer.startPlay();
        }
    }


    /**
     * The loop is stopped first so that the one-shot update is the last report before pausing.
     */
    public void pause() {
        if (this.mPlayer != null) {
            stopUpdateProgress();
            mProgressUpdateHandler.post(mUpdateProgressOneTimeRun);
            mPlayer.pausePlay();
        }
    }

    public void stop() {
        if (this.mPlayer != null) {
            stopUpdateProgress();
            mProgressUpdateHandler.post(mUpdateProgressOneTimeRun);
            mPlayer.stopPlay();
        }
    }

    /**
     * Re-opens the stored path as the whole file, so any offset and length from an earlier range
     * init are dropped.
     */
    public void restart() {
        init(mPlayPath);
        mPlayer.startPlay();
    }

    /**
     * Listeners are detached before the player is released; afterwards isPlaying returns false,
     * getDuration 0 and getStatus -1.
     */
    public void release() {
        mProgressUpdateHandler.removeCallbacksAndMessages(null);
        releaseCurrentCache();
        if (this.mPlayer != null) {
            mPlayer.setOnCompletionListener(null);
            mPlayer.setPlayerStatueListener(null);
            mPlayer.release();
            mPlayer = null;
        }
        mAppCtx = null;
    }

    public void setLooping(boolean looping) {
        if (mPlayer != null)
            mPlayer.setLooping(looping);
    }
    /**
     * 播放进度回调
     */
    public interface PlayProgressListener {
        /**
         * Receives position divided by duration, both as reported by MiniPlayer, on the main
         * thread.
         */
        void progressUpdate(double progress);
    }

}
