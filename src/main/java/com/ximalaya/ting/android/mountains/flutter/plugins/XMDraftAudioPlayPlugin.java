/*
 * Plays a draft recording for Flutter, using a PcmPlayer for ".pcm" paths and a MediaPlayer for
 * any other file, and pushes progress, completion and error events as maps on the
 * "XMFlutter.DraftAudioPlay" event channel. A "playDraftAudio" call pauses whatever is playing and
 * installs an audio-focus listener. prePlay then replaces the matching player and starts it at the
 * requested fraction. MediaPlayer progress comes from a polling thread started once preparation
 * finishes. PCM progress and completion arrive through onAudioPrePlayPercent and
 * onAudioPrePlayComplete, the only RecordListener callbacks with bodies. Events rely on Flutter
 * having subscribed first, since the sink is stored only in onListen.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ximalaya.android.recordmodule.listener.RecordListener;
import com.ximalaya.android.recordmodule.PcmPlayer;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.utils.AudioUtil;
import com.ximalaya.ting.android.mountains.utils.VibratorUtil;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class XMDraftAudioPlayPlugin extends XMMethodChannel.XMMethodCallHandler implements RecordListener {

    /**
     * A new instance is created for each non-PCM play request, after the previous one is released.
     */
    private MediaPlayer mediaPlayer;

    private final EventChannel eventChannel;
    /**
     * -1 marks "not yet applied"; setVolume replaces it with 1.0 on first use.
     */
    float musicVolume = -1f;
    /**
     * Start position as a fraction of the track. It is read again inside onPrepared, after prePlay
     * has returned.
     */
    private double playFraction;

    public XMDraftAudioPlayPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);

        eventChannel = new EventChannel(registrar.messenger(), "XMFlutter.DraftAudioPlay");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                // Each new listener replaces the stored sink. onCancel leaves the old reference in
                // place.
                eventSinkWeakReference = new WeakReference<>(eventSink);
            }

            @Override
            public void onCancel(Object o) {

            }
        });
    }

    /**
     * volatile so that a sink stored on one thread is seen by player callbacks and posted
     * runnables that run on others. It stays null until Flutter listens.
     */
    private volatile WeakReference<EventChannel.EventSink> eventSinkWeakReference;


    @Override
    public void realMethodCall(MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "playDraftAudio":
                // Both players are paused before a new source is set up, so the old one falls
                // silent. prePlay releases only the player of the same kind as the new file.
                if (pcmPlayer != null && pcmPlayer.isPlaying()) {
                    pcmPlayer.pause();
                }
                if (mediaPlayer != null && mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                }
                audioFocus();
                AudioUtil.getInstance().requestAudioFocus();
                prePlay(call, result);
                break;
            case "shakeFeedback" :
                VibratorUtil.vibrate(registrar.activity(), 50L);
                result.success(null);
                break;
            case "pausePlay":
                pause(result);
                break;
        }
    }


    private PcmPlayer pcmPlayer;
    /**
     * Pauses whichever player is running and replies with null. A later "playDraftAudio" builds a
     * new player rather than resuming this one.
     */
    private void pause(@NonNull MethodChannel.Result result){
        try {
            if (pcmPlayer != null && pcmPlayer.isPlaying()) {
                pcmPlayer.pause();
            }
            if (mediaPlayer != null && mediaPlayer.isPlaying()){
                mediaPlayer.pause();
            }
            result.success(null);
        }catch (Exception e){}
    }


    private void audioFocus(){
        AudioUtil.getInstance().setProxyListener(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    // A loss that may duck is ignored, a transient loss pauses and a permanent
                    // loss stops. Only the MediaPlayer reacts; PCM playback is left as it is.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK :

                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // A transient loss only pauses, so the player keeps its prepared state.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // After stop, MediaPlayer needs preparing again before it can start.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        break;
                }
            }
        });
    }

    private void prePlay(MethodCall call, MethodChannel.Result result) {
        try {
            // Without "percent", playback starts at 0. The cast needs the value to arrive as a
            // floating-point number.
            if (call.hasArgument("percent")) playFraction = (double) call.argument("percent");
            else playFraction = 0;

            // Both "isLoop" and "url" must be present, since unboxing a null isLoop or calling
            // endsWith on a null url throws.
            boolean isLoop = call.argument("isLoop");
            String url = call.argument("url");
            // 判断文件的类型
            if (url.endsWith(".pcm")) {
                if (pcmPlayer != null) {
                    pcmPlayer.release();
                }
                pcmPlayer = new PcmPlayer(1);
                pcmPlayer.load(url);
                // Seeking before play starts the PCM at the requested fraction. Registering this
                // object routes its progress and completion to onAudioPrePlayPercent and
                // onAudioPrePlayComplete.
                pcmPlayer.seek((float) playFraction);
                pcmPlayer.setListener(this);
                pcmPlayer.play();
                result.success(null);
                return;
            }

            // Releasing the old player also ends its polling thread, through the exception that
            // thread catches.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            // With looping on, the player restarts at the end instead of reporting completion.
            mediaPlayer.setLooping(isLoop);

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.e("---------", "media error------" + what + "   extra:" + extra);

                    Map<String, Object> map = new HashMap<>();
                    map.put("event", "draftAudioPlayError");
                    eventSinkWeakReference.get().success(map);
                    // Returning false makes MediaPlayer also call the completion listener, so an
                    // error is followed by a draftAudioPlayComplete event.
                    return false;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.e("--------", "media play complete");

                    Map<String, Object> map = new HashMap<>();
                    map.put("event", "draftAudioPlayComplete");
                    eventSinkWeakReference.get().success(map);
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    // A fraction of 1 or more would land at the end, so it wraps to the start. For
                    // example, 0.25 of a 200000 ms track seeks to 50000 ms.
                    if (playFraction >= 1) playFraction = 0;

                    // getDuration gives -1 when the length is unknown, and the resulting negative
                    // product is clamped to 0 below.
                    int seekTo = (int) (playFraction * mediaPlayer.getDuration());

                    if (seekTo < 0) {
                        seekTo = 0;
                    }
                    mediaPlayer.seekTo(
                            seekTo > mediaPlayer.getDuration() ? mediaPlayer.getDuration() :
                                    seekTo);

                    // One polling thread per prepared player, bound to that instance. It loops
                    // only while isPlaying is true, so a pause, stop or completion ends it for
                    // good.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                            while (mediaPlayer.isPlaying()) {
                                // setVolume acts on the mediaPlayer field, not on the instance
                                // this thread polls.
                                setVolume();
                                int currentPosition = mediaPlayer.getCurrentPosition();
                                int duration = mediaPlayer.getDuration();
                                // For a known duration this runs from 0 to 1. For example, 30000
                                // of 120000 ms gives 0.25.
                                double percent = currentPosition / (double) duration;

                                final Map<String, Object> map = new HashMap<>();
                                map.put("event", "playDraftAudio");
                                map.put("percent", percent);

                                // Delivery is handed to post rather than made on this worker
                                // thread.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        eventSinkWeakReference.get().success(map);
                                    }
                                });
                                try {
                                    // Joining itself can never succeed, so this always waits the
                                    // full 16 ms and acts as a sleep, giving about 60 updates per
                                    // second.
                                    this.join(16);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            } catch (IllegalStateException e) {
                                // The player was released while this loop was running.
                            }
                        }
                    }.start();
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.e("---------", "media info------" + what + "   extra:" + extra);
                    return false;
                }
            });

            // MediaPlayer lets the caller close the descriptor as soon as setDataSource returns,
            // which is why the stream is closed right after.
            File file = new File(url);
            // A missing file throws FileNotFoundException, an IOException that is reported as "not
            // found file path".
            FileInputStream fis = new FileInputStream(file);
            try {
                FileDescriptor fd = fis.getFD();
                mediaPlayer.setDataSource(fd);
            } finally {
                fis.close();
            }

            setVolume();

            // Preparation finishes later in onPrepared, which starts playback. The reply is sent
            // now, so later failures reach Dart only as draftAudioPlayError events.
            mediaPlayer.prepareAsync();
            result.success(null);
        } catch (IOException e) {
            result.error("not found file path", "", null);
        }
    }

    /**
     * Returns early when the music stream's volume ratio equals musicVolume. Otherwise it applies
     * musicVolume, which is 1.0 after first use. For example, a stream at 7 of 15 gives about
     * 0.47, which does not match 1.0, so the player is set to 1.0.
     */
    private void setVolume() {
        AudioManager audioManager = (AudioManager) registrar.context().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null){
            float nv = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/(float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (musicVolume == nv){
                return;
            }
        }
        if (musicVolume == -1){
            musicVolume = 1.0f;
        }
        mediaPlayer.setVolume(musicVolume, musicVolume);
    }

    @Override
    public String getName() {
        return NAME;
    }

    private static final String NAME = "XMDraftAudioPlay";

    /**
     * The recording, mixing, headset and microphone callbacks of RecordListener do nothing here.
     */
    @Override
    public void onMixRecordByteData(short[] audioData, int bufferReadResult, int startPlayMs) {

    }

    @Override
    public void onRecordProgress(int progress) {

    }

    @Override
    public void onMaxRecordTimeArrive() {

    }

    @Override
    public void onCreateFinalFileProgress(int progress) {

    }

    @Override
    public void onMixRecordComplete() {

    }

    @Override
    public void onRecordError(String error) {

    }

    /**
     * PCM progress uses the same "playDraftAudio" event name as MediaPlayer progress, so Dart
     * handles both sources alike.
     */
    @Override
    public void onAudioPrePlayPercent(final double percent) {
        post(new Runnable() {
            @Override
            public void run() {
                final Map<String, Object> map = new HashMap<>();
                map.put("event", "playDraftAudio");
                map.put("percent", percent);
                eventSinkWeakReference.get().success(map);
            }
        });
    }

    /**
     * Millisecond progress is not forwarded; only the percent form reaches Flutter.
     */
    @Override
    public void onAudioPrePlayMs(int ms) {

    }

    @Override
    public void onBgMusicPlayProgress(int percent) {

    }

    @Override
    public void onAudioPrePlayComplete() {
        // PCM completion reuses the draftAudioPlayComplete event of the MediaPlayer path.
        post(new Runnable() {
            @Override
            public void run() {
                final Map<String, Object> map = new HashMap<>();
                map.put("event", "draftAudioPlayComplete");
                eventSinkWeakReference.get().success(map);
            }
        });
    }

    @Override
    public void onVoiceFeatureAdded(int feature) {

    }

    @Override
    public void onMixingComplete() {

    }

    @Override
    public void onMixingError(String msg) {

    }

    @Override
    public void onHeadsetPullOut() {

    }

    @Override
    public void onHeadsetPluggedIn() {

    }

    @Override
    public void onRecordInterrupt() {

    }

    @Override
    public void onMicOpen() {

    }

    @Override
    public void onMicClosed() {

    }
}
