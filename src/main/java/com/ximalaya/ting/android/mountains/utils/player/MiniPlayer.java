package com.ximalaya.ting.android.mountains.utils.player;

import android.media.MediaPlayer;

import java.io.FileDescriptor;

/**
 * A small local-file player over MediaPlayer for background sounds: prepared synchronously from
 * a file descriptor, with its own status and a listener told of each change.
 */
public class MiniPlayer {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_PREPARED = 1;
    public static final int STATUS_START = 2;
    public static final int STATUS_PAUSE = 3;
    public static final int STATUS_STOP = 4;
    public static final int STATUS_ERROR = 5;

    private final MediaPlayer mPlayer = new MediaPlayer();
    private int mStatus = STATUS_IDLE;
    private boolean mLooping;
    private PlayerStatusListener mListener;

    public interface PlayerStatusListener {
        void onStart();

        void onPause();

        void onStop();

        void onError(int what, int extra);
    }

    public MiniPlayer() {
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            setStatus(STATUS_ERROR);
            if (mListener != null) {
                mListener.onError(what, extra);
            }
            return true;
        });
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        mPlayer.setLooping(looping);
    }

    public void setAudioStreamType(int streamType) {
        mPlayer.setAudioStreamType(streamType);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(listener);
    }

    public void setPlayerStatueListener(PlayerStatusListener listener) {
        mListener = listener;
    }

    public void resetPlayer() {
        mPlayer.reset();
        mPlayer.setLooping(mLooping);
        mStatus = STATUS_IDLE;
    }

    /** Prepares the file and seeks to position; startPlayFlag[0] tells whether it is ready. */
    public void init(FileDescriptor fd, int position, boolean[] startPlayFlag) throws Exception {
        resetPlayer();
        mPlayer.setDataSource(fd);
        mPlayer.prepare();
        mStatus = STATUS_PREPARED;
        if (position > 0) {
            mPlayer.seekTo(position);
        }
        if (startPlayFlag != null && startPlayFlag.length > 0) {
            startPlayFlag[0] = true;
        }
    }

    /** Prepares the part of the file from offset, length bytes long. */
    public void init(FileDescriptor fd, long offset, long length) throws Exception {
        resetPlayer();
        mPlayer.setDataSource(fd, offset, length);
        mPlayer.prepare();
        mStatus = STATUS_PREPARED;
    }

    public void startPlay() {
        if (mStatus == STATUS_PREPARED || mStatus == STATUS_PAUSE || mStatus == STATUS_START) {
            mPlayer.start();
            setStatus(STATUS_START);
        }
    }

    public void pausePlay() {
        if (mStatus == STATUS_START) {
            mPlayer.pause();
            setStatus(STATUS_PAUSE);
        }
    }

    public void stopPlay() {
        if (mStatus == STATUS_START || mStatus == STATUS_PAUSE || mStatus == STATUS_PREPARED) {
            mPlayer.stop();
            setStatus(STATUS_STOP);
        }
    }

    public void seekTo(int msec) {
        if (mStatus == STATUS_PREPARED || mStatus == STATUS_START || mStatus == STATUS_PAUSE) {
            mPlayer.seekTo(msec);
        }
    }

    public void setVolume(float left, float right) {
        mPlayer.setVolume(left, right);
    }

    public void release() {
        mPlayer.release();
        mStatus = STATUS_IDLE;
    }

    public int getSessionId() {
        return mPlayer.getAudioSessionId();
    }

    public boolean isPlaying() {
        return mStatus == STATUS_START;
    }

    public boolean isPaused() {
        return mStatus == STATUS_PAUSE;
    }

    public boolean isStop() {
        return mStatus == STATUS_STOP;
    }

    public int getDuration() {
        return mStatus == STATUS_IDLE || mStatus == STATUS_ERROR ? 0 : mPlayer.getDuration();
    }

    public int getCurrPos() {
        return mStatus == STATUS_IDLE || mStatus == STATUS_ERROR ? 0 : mPlayer.getCurrentPosition();
    }

    public int getStatus() {
        return mStatus;
    }

    private void setStatus(int status) {
        mStatus = status;
        if (mListener == null) {
            return;
        }
        if (status == STATUS_START) {
            mListener.onStart();
        } else if (status == STATUS_PAUSE) {
            mListener.onPause();
        } else if (status == STATUS_STOP) {
            mListener.onStop();
        }
    }
}
