/*
 * Plays one BgSound at a time through a MiniPlayer by opening the sound's path as a
 * FileInputStream and handing its file descriptor to the player. The stream and the current sound
 * stay cached until releaseCurrentCache, which every init, reset and release calls first, so each
 * new load stops and closes the one before it. play and restart request audio focus, and pause and
 * stop abandon it. The inner AudioFocusControl pauses and resumes the same MiniPlayer on focus
 * changes and phone call states. release tears everything down and leaves mPlayer null, after
 * which the null-checked getters return 0, -1 or false.
 */
package com.ximalaya.ting.android.mountains.utils.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ximalaya.ting.android.opensdk.player.service.XmPlayerConfig;
import com.ximalaya.ting.android.xmutil.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class BgSoundPlayer {

    private static final String TAG = "BgSoundPlayer";
    /**
     * Shared with AudioFocusControl; null only after release.
     */
    private MiniPlayer mPlayer;
    private Context mAppCtx;
    private BgSound mRecordBgSound;
    private File mBgFile;
    private AudioFocusControl mAudioFocusControl;
    /**
     * Kept open while the player uses mFDescriptor, which is taken from this stream.
     */
    private FileInputStream mInputStream;
    private AssetFileDescriptor mAFDescriptor;
    private FileDescriptor mFDescriptor;
    /**
     * The byte range given to the player by the offset and length init; a length of 0 means the
     * whole file.
     */
    private long mOffset, mLength;

    public BgSoundPlayer(Context context) {
        // Keeps the application context rather than the caller's context.
        mAppCtx = context.getApplicationContext();
        mPlayer = new MiniPlayer();
        // Loops by default; AacPlayer turns looping off.
        mPlayer.setLooping(true);
        // Creating the focus control also registers the call-state listeners at once.
        mAudioFocusControl = new AudioFocusControl(mAppCtx);
    }

    public void setAudioStreamType(int streamType) {
        mPlayer.setAudioStreamType(streamType);
    }

    public void reset() {
        mPlayer.setLooping(true); //为了 reset 后再切回循环播放
        mPlayer.resetPlayer();
        // Then stops playback, closes the cached stream and forgets the current sound.
        releaseCurrentCache();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        mPlayer.setOnCompletionListener(completionListener);
    }

    public void setPlayerStatusListener(MiniPlayer.PlayerStatusListener listener) {
        mPlayer.setPlayerStatueListener(listener);
    }

    /**
     * 获取播放器session id.
     */
    public int getSessionId() {
        return mPlayer.getSessionId();
    }

    public boolean isPlaying() {
        if (mPlayer != null) {
            return mPlayer.isPlaying();
        } else {
            return false;
        }
    }

    public boolean isPaused() {
        return mPlayer.isPaused();
    }

    public boolean isStopped() {
        return mPlayer.isStop();
    }

    public int getDuration() {
        if (mPlayer == null) {
            return 0;
        }
        return mPlayer.getDuration();
    }

    public int getCurrPos() {
        if (mPlayer == null) {
            return 0;
        }
        return mPlayer.getCurrPos();
    }

    public BgSound getCurrSound() {
        return mRecordBgSound;
    }

    /**
     * 释放资源的时候调用
     */
    private void releaseCurrentCache() {
        if (mPlayer != null) {
            // Playback stops before the descriptors under it are closed.
            mPlayer.stopPlay();
        }
        // mFDescriptor comes from mInputStream, so it is only dropped here and is closed along
        // with the stream.
        mFDescriptor = null;
        if (mAFDescriptor != null) {
            // A failed close is only logged; the field is still cleared below.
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
        // getCurrSound returns null from here until the next init.
        mRecordBgSound = null;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mPlayer.setVolume(leftVolume, rightVolume);
    }

    private void initPlayer(BgSound sound, int position, boolean[] startPlayFlag) {
        if (mPlayer == null) {
            // Without a player, flag[0] is set to true and nothing is loaded.
            if (startPlayFlag != null && startPlayFlag.length > 0) {
                startPlayFlag[0] = true;
            }
            return;
        }
        // The previous load is released before mRecordBgSound is set; passing getCurrSound() in,
        // as seek does, still works because the argument was read first.
        releaseCurrentCache();
        mRecordBgSound = sound;
        if (mRecordBgSound == null) {
            if (startPlayFlag != null && startPlayFlag.length > 0) {
                startPlayFlag[0] = true;
            }
            return;
        }
        try {
            // Always opens path, not url; a null path makes File throw and a missing file makes
            // the stream throw, and both land in the catch.
            mBgFile = new File(mRecordBgSound.path);
            mInputStream = new FileInputStream(mBgFile);
            mFDescriptor = mInputStream.getFD();
            mPlayer.init(mFDescriptor, position, startPlayFlag);
        } catch (Exception e) {
            e.printStackTrace();
            mPlayer.resetPlayer();
        }
    }

    private void initPlayer(BgSound sound, long offset, long length) {
        releaseCurrentCache();
        mRecordBgSound = sound;
        mOffset = offset;
        mLength = length;
        if (mRecordBgSound == null) {
            return;
        }
        try {
            mBgFile = new File(mRecordBgSound.path);
            mInputStream = new FileInputStream(mBgFile);
            mFDescriptor = mInputStream.getFD();
            // A length of 0 loads the whole file from byte 0 and ignores offset.
            if (mLength != 0) {
                // A length past the end of the file is clamped: 8000 on a 5000-byte file becomes
                // 5000. The offset is passed on unchanged.
                if (mLength > mBgFile.length()) {
                    mLength = mBgFile.length();
                }
                mPlayer.init(mFDescriptor, mOffset, mLength);
            } else {
                mPlayer.init(mFDescriptor, 0, mBgFile.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mPlayer != null) {
                mPlayer.resetPlayer();
            }
        }
    }

    public void init(BgSound sound, int position) {
        initPlayer(sound, position, null);
    }

    /**
     * @param startPlayFlag 要不要在准备好后开始播放 当 flag[0] 为 true 的时候 将不会开始播放
     */
    public void init(BgSound sound, int position, boolean[] startPlayFlag) {
        initPlayer(sound, position, startPlayFlag);
    }

    public void init(BgSound sound, long offset, long length) {
        initPlayer(sound, offset, length);
    }

    /**
     * Returns -1 once the player has been released.
     */
    public int getStatus() {
        if (mPlayer != null) {
            return mPlayer.getStatus();
        } else {
            return -1;
        }
    }

    public void init(BgSound sound) {
        // Offset 0 and length 0 load the whole file.
        initPlayer(sound, 0, 0);
    }

    public void play() {
        if (mPlayer != null) {
            // Focus is requested after playback starts.
            mPlayer.startPlay();
            mAudioFocusControl.requestAudioFocus();
        }
    }

    public void play(BgSound sound, long offset, long length) {
        init(sound, offset, length);
        if (mPlayer != null) {
            mPlayer.startPlay();
            mAudioFocusControl.requestAudioFocus();
        }
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.pausePlay();
            // Abandoning focus on pause means no focus changes are delivered until play requests
            // focus again.
            mAudioFocusControl.releaseAudioFocus();
        }
    }

    public void stop() {
        if (mPlayer != null) {
            mPlayer.stopPlay();
            mAudioFocusControl.releaseAudioFocus();
        }
    }

    public void restart() {
        // Reloads the current sound from the start of the file; init reads mRecordBgSound before
        // clearing it.
        init(mRecordBgSound);
        mPlayer.startPlay();
        mAudioFocusControl.requestAudioFocus();
    }

    public void release() {
        // Stops and closes the current load, detaches both listeners, then releases the MiniPlayer
        // and drops it.
        releaseCurrentCache();
        if (mPlayer != null) {
            mPlayer.setOnCompletionListener(null);
            mPlayer.setPlayerStatueListener(null);
            mPlayer.release();
            mPlayer = null;
        }
        if (mAudioFocusControl != null) {
            mAudioFocusControl.releaseAudioFocus();
            // Unregisters the call-state listener from all three telephony services.
            mAudioFocusControl.releaseTelephonyStateListener();
        }
        mAppCtx = null;
    }

    public void setLooping(boolean isLoop) {
        if (mPlayer != null) {
            mPlayer.setLooping(isLoop);
        }
    }

    /**
     * Pauses and resumes the outer MiniPlayer on audio focus changes and on incoming or active
     * calls. Two flags record whether a pause came from a call or from a transient focus loss, so
     * only those pauses are resumed.
     */
    private class AudioFocusControl {
        private Context mContext;
        private AudioManager mAudioManager;
        private boolean mPauseCauseByTel;
        private boolean mIsStopAudioByFocus;
        private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (mPlayer == null) {
                    return;
                }
                // A permanent loss pauses and gives up focus without setting mIsStopAudioByFocus,
                // so a later gain does not resume playback.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    if (isPlaying()) {
                        mPlayer.pausePlay();
                    }
                    releaseAudioFocus();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // A transient loss pauses and marks the pause, so the next gain restarts
                    // playback.
                    if (isPlaying()) {
                        mPlayer.pausePlay();
                        mIsStopAudioByFocus = true;
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    if (mIsStopAudioByFocus) {
                        mIsStopAudioByFocus = false;
                        mPlayer.startPlay();
                    }
                    // A gain also restores full volume after any ducking.
                    mPlayer.setVolume(1.0f, 1.0f);

                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // Ducking lowers both channels to the volume from XmPlayerConfig and playback
                    // continues.
                    mPlayer.setVolume(XmPlayerConfig.getInstance(mContext).getReceviceDuckVolume(),
                            XmPlayerConfig.getInstance(mContext).getReceviceDuckVolume());
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                    // This branch applies the same ducked volume.
                    mPlayer.setVolume(XmPlayerConfig.getInstance(mContext).getReceviceDuckVolume(),
                            XmPlayerConfig.getInstance(mContext).getReceviceDuckVolume());
                }
            }
        };
        private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                // Passes on only the state; the incoming number is not used.
                AudioFocusControl.this.onCallStateChanged(state);
            }
        };

        AudioFocusControl(Context context) {
            mContext = context;
            init();
        }

        private void init() {
            // Without a context neither the audio manager nor the call listener is set up, and the
            // focus methods below do nothing.
            if (mContext == null) {
                return;
            }
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            initTelephonyStateListener();
        }

        private void initTelephonyStateListener() {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // The same listener is registered on the default telephony service and on two
                    // more service names; a name the system does not know returns null and is
                    // skipped.
                    telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }

                TelephonyManager telephonyManager1 = (TelephonyManager) mContext.getSystemService("phone1");
                if (telephonyManager1 != null) {
                    telephonyManager1.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }

                TelephonyManager telephonyManager2 = (TelephonyManager) mContext.getSystemService("phone2");
                if (telephonyManager2 != null) {
                    telephonyManager2.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            } catch (Exception ex) {
                // Any failure is only logged, and whatever was registered before it stays
                // registered.
                Logger.e(TAG, "", ex);
            }
        }

        private void releaseTelephonyStateListener() {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // LISTEN_NONE stops call-state callbacks from each service.
                    telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                }

                TelephonyManager telephonyManager1 = (TelephonyManager) mContext.getSystemService("phone1");
                if (telephonyManager1 != null) {
                    telephonyManager1.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                }

                TelephonyManager telephonyManager2 = (TelephonyManager) mContext.getSystemService("phone2");
                if (telephonyManager2 != null) {
                    telephonyManager2.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
            } catch (Exception ex) {
                Logger.e(TAG, "", ex);
            }
        }

        public void requestAudioFocus() {
            if (mAudioManager != null) {
                // Requests long-term focus for the music stream; the returned result is ignored.
                mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }

        public void releaseAudioFocus() {
            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            }
        }

        private void onCallStateChanged(int state) {
            // Ringing and off-hook pause the player only if it is playing, and set
            // mPauseCauseByTel. Idle resumes only when that flag is set and then clears it, so a
            // pause made before the call stays paused.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // 通话结束后恢复因来电而暂停的播放
                    if (mPauseCauseByTel) {
                        mPlayer.startPlay();
                    }
                    mPauseCauseByTel = false;
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    if (isPlaying()) {
                        mPauseCauseByTel = true;
                        mPlayer.pausePlay();
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // A flag already set while ringing stays set through off-hook.
                    if (isPlaying()) {
                        mPauseCauseByTel = true;
                        mPlayer.pausePlay();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
