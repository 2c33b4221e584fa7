/*
 * Wraps a MediaPlayer that plays one local file at a time and reports progress, completion and
 * errors to a PlayerListener. play releases any previous player, loads the file through its
 * descriptor and prepares it asynchronously. When preparation finishes, it starts playback, seeks
 * to the fraction set by setProgress, and spawns a thread that polls the position about every 16
 * ms while playing. Volume follows the system music stream level, which is rechecked on each poll.
 */
package com.ximalaya.android.recordmodule;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

public class AudioPlayer {


    private MediaPlayer player;
    private Handler handler = new Handler(Looper.getMainLooper());
    private PlayerListener listener;
    private Context context;
    /**
     * Holds the last volume applied to the player; the value -1 forces the next updateVolume call
     * to apply the current stream level.
     */
    private float volume;
    /**
     * Start position as a fraction of the duration, read when the next prepared callback fires.
     */
    private double progress = 0.0;

    public AudioPlayer(Context context) {
        this.context = context;
        player = new MediaPlayer();
    }


    public void setLooping(boolean isLooping) {
        if (player != null) {
            player.setLooping(isLooping);
        }
    }

    public void play(String filePath) {
        try {
            release();
            player = new MediaPlayer();
            File file = new File(filePath);
            // MediaPlayer allows the stream to be closed once setDataSource returns, because it
            // keeps its own handle to the file.
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                FileDescriptor fd = fileInputStream.getFD();
                player.setDataSource(fd);
            } finally {
                fileInputStream.close();
            }
            volume = -1.0F;
            updateVolume();
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, final int what, final int extra) {
                    Log.e("---------", "media error------" + what + "   extra:" + extra);
                    if (listener != null) {
                        listener.onError(new IllegalArgumentException("media errorCode:" + what));
                    }
                    // Returning false makes MediaPlayer also call the completion listener after an
                    // error, so a listener can see onError followed by onComplete.
                    return false;
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    mp.start();
                    // A progress of 1.0 or more restarts from the beginning. Example: progress
                    // 0.25 with a 200000 ms duration seeks to 50000 ms. The result is clamped to
                    // 0..duration, and a seek to 0 is skipped.
                    if (progress >= 1.0) {
                        progress = 0;
                    }
                    int seekPos = (int) (progress * mp.getDuration());
                    if (seekPos < 0)
                        seekPos = 0;
                    if (seekPos > mp.getDuration())
                        seekPos = mp.getDuration();
                    if (seekPos > 0)
                        mp.seekTo(seekPos);

                    // 播放期间定时回调播放进度
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                while (mp.isPlaying()) {
                                    updateVolume();
                                    int pos = mp.getCurrentPosition();
                                    int duration = mp.getDuration();
                                    // This local value is the live fraction sent to the listener;
                                    // it does not update the field used as the next start
                                    // position.
                                    double progress = pos * 1.0 / duration;
                                    try {
                                        if (listener != null) {
                                            listener.onProgress(progress);
                                        }
                                        // Joining the running thread itself just waits about 16
                                        // ms, giving roughly sixty progress callbacks per second.
                                        join(16);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            });

            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, final int what, int extra) {
                    Log.e("---------", "media info------" + what + "   extra:" + extra);
                    return false;
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    private void updateVolume() {
        // Volume is the music stream's current level divided by its maximum; for example, 7 of 15
        // gives about 0.47. If no AudioManager is available, it falls back to full volume 1.0.
        AudioManager audioManager = (AudioManager) this.context.getSystemService("audio");
        float audioVolume = audioManager != null ? (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC) : -1.0F;
        if (audioVolume == -1.0F) {
            audioVolume = 1.0F;
        }

        // setVolume is called only when the level has changed since the last apply.
        if (volume != audioVolume) {
            this.volume = audioVolume;
            player.setVolume(volume, volume);
        }
    }

    public interface PlayerListener {
        void onProgress(double progress);

        void onComplete();

        void onError(Exception e);
    }


    public void stop() {
        try {
            // The player is paused and stopped only while playing, then released in every case, so
            // play must be called again to reuse this object.
            if (player != null && player.isPlaying()) {
                player.pause();
                player.stop();
            }
            release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Takes effect only at the next play, when the prepared callback seeks to this fraction.
     */
    public void setProgress(double progress) {
        this.progress = progress;
    }
}
