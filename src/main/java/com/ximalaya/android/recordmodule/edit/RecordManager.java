/*
 * Acts as the single coordinator for recording, cutting, mixing, background music and phone or
 * headset events. create builds one shared instance that owns a RecordThread, a CutThread, a
 * PcmPlayer, an AudioMixThread, an AudioPlayer and a PhoneEventReceiver, and registers itself as
 * their listener. Every callback is forwarded to the registered RecordListeners, but mic and
 * headset events are first posted through a main-looper Handler so listeners get them on the main
 * thread. The current PCM path is shared state: recording appends to it, a cut replaces it, and
 * seeking mixes from it. getInstance returns null until create runs and again after release.
 */
package com.ximalaya.android.recordmodule.edit;

import android.content.Context;
import android.media.AudioRecordingConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.ximalaya.android.recordmodule.AudioPlayer;
import com.ximalaya.android.recordmodule.AudioMixThread;
import com.ximalaya.android.recordmodule.PcmPlayer;
import com.ximalaya.android.recordmodule.RecorderManager;
import com.ximalaya.android.recordmodule.RecordLog;
import com.ximalaya.android.recordmodule.audio.PhoneEventReceiver;
import com.ximalaya.android.recordmodule.listener.RecordListener;
import com.ximalaya.android.recordmodule.listener.SuccessListener;
import com.ximalaya.android.recordmodule.helper.MixJsonWriter;
import com.ximalaya.android.recordmodule.utils.AudioUtils;
import com.ximalaya.android.recordmodule.data.MixData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <pre>
 *     desc   : 录音总管理类
 * </pre>
 */
public class RecordManager implements AudioPlayer.PlayerListener,
        PhoneEventReceiver.CallbackListener, RecordListener {
    /**
     * Overwritten on every create call, even when the instance already exists.
     */
    public static boolean enabled = false;
    private volatile static RecordManager instance;
    private final EventHandler eventHandler;
    private Context context;
    /**
     * 录音目录
     */
    private String recordDir;
    private RecordThread recordThread;
    private PhoneEventReceiver phoneReceiver;
    private PcmPlayer voiceProcessor;
    private AudioPlayer bgMusic;
    private MixJsonWriter effectConfig;
    private CutThread cutThread;
    private AudioMixThread mixer;
    /**
     * 临时的pcm文件
     */
    private String pcmPath;
    /**
     * 最终的m4a文件
     */
    private String m4aPath;
    /**
     * 混音已进行到的时间（毫秒）
     */
    private int seekMs;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 录音状态
     */
    private boolean recording = false;
    /**
     * 最大录音时间
     */
    private long maxRecordTimeMs = 5400000L;
    /**
     * A copy-on-write set, so callbacks arriving on worker threads can iterate it while listeners
     * are added or removed, and a listener added twice is kept once.
     */
    private Set<RecordListener> listeners = new CopyOnWriteArraySet<>();
    private List<Integer> volumeLevels;
    /**
     * Volatile because mix callbacks read it on other threads while stopMix and startMix change
     * it.
     */
    private volatile boolean mixing = false;
    /**
     * Fraction of the audio where the current mix began; onAudioPrePlayPercent uses it to map
     * mixer progress back onto the whole file.
     */
    private float startPercent = 0;// 在混音过程中，seek到某个百分比

    /**
     * The application context is stored here, but RecordThread and RecorderManager receive the
     * context exactly as it was passed.
     */
    private RecordManager(Context context) {
        this.context = context.getApplicationContext();
        volumeLevels = new ArrayList<>();
        eventHandler = new EventHandler(Looper.getMainLooper());
        // 录音目录
        String friendlyDir = RecorderManager.getInstance(context).getStorageRoot() + File.separator + "acmeEditRecord"
                + File.separator;
        // The directory ends with a separator because file names are appended to recordDir by
        // plain string concatenation.
        setRecordDir(friendlyDir);
        // 录音线程
        recordThread = new RecordThread(context);
        recordThread.setListener(this);

        voiceProcessor = new PcmPlayer();
        voiceProcessor.setListener(this);

        cutThread = new CutThread();
        // 后台混音
        initMixer();

        // 效果配置文件
        effectConfig = new MixJsonWriter();
        // 背景音乐
        bgMusic = new AudioPlayer(context);
        phoneReceiver = new PhoneEventReceiver(this.context);
        phoneReceiver.setListener(this);
    }

    public static RecordManager create(Context context, boolean ifCheckBTConfig) {
        enabled = ifCheckBTConfig;
        // Double-checked locking on the volatile field, so only the first call's context is used
        // and later calls return the same object.
        if (instance == null) {
            synchronized (RecordManager.class) {
                if (instance == null) {
                    instance = new RecordManager(context);
                }
            }
        }
        return instance;
    }

    // Not synchronized: the record thread's writer reads it while release() holds the class lock
    // and waits for that writer to end.
    public static RecordManager getInstance() {
        return instance;
    }

    private void initMixer() {
        if (mixer == null) {
            mixer = new AudioMixThread();
            mixer.setListener(this);
        }
    }

    /**
     * 设置录音的保存目录
     */
    public void setRecordDir(String recordDir) {
        // Callers must include a trailing separator for the same reason as in the constructor. A
        // path that already exists as a plain file throws, and that also applies during
        // construction.
        this.recordDir = recordDir;
        File dir = new File(this.recordDir);
        if (!dir.exists()) {
            dir.mkdirs();
        } else if (!dir.isDirectory()) {
            throw new IllegalArgumentException("该文件已存在，且不是文件夹。");
        }
    }

    public void addListener(RecordListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RecordListener listener) {
        listeners.remove(listener);
    }

    /**
     * Creates a timestamped path on first use. The same path is then kept until setPcmPath, a cut
     * or release changes it.
     */
    public String getOrCreatePcmPath() {
        if (pcmPath == null) {
            pcmPath = recordDir + "acme" + System.currentTimeMillis() + ".pcm";
        }
        return pcmPath;
    }

    public void startRecording() {
        // The path is prepared before the thread starts, because the thread's ensureFile reads it
        // from this manager.
        recording = true;
        if (pcmPath == null) {
            pcmPath = recordDir + "acme" + System.currentTimeMillis() + ".pcm";
        }
        if (recordThread != null) {
            recordThread.startRecording();
        }
    }

    public void stopRecording() {
        // Clears the recording flag, unlike pauseRecording, which pauses the thread but leaves the
        // flag set.
        recording = false;
        if (recordThread != null) {
            recordThread.pause();
        }
    }

    public void pauseRecording() {
        // Does nothing unless recording; this is what the incoming-call handler relies on.
        if (isRecording()) {
            if (recordThread != null) {
                recordThread.pause();
            }
        }
    }

    public void stopMix() {
        voiceProcessor.pause();
        mixing = false;
        mixer.stopRecordMix();
    }

    public void setBgMusicPath(String bgMusicPath) {
        bgMusic.play(bgMusicPath);
    }

    public void setBgMusic(String bgMusicPath, double seekPercent) {
        // The progress is applied before play so playback starts at the requested point.
        bgMusic.setProgress(seekPercent);
        setBgMusicPath(bgMusicPath);
    }

    public void setBgMusicLoop(boolean loop) {
        bgMusic.setLooping(loop);
    }

    public void pauseBgMusic() {
        bgMusic.stop();
    }

    public void seekMix(String audioPath, double seekPercent) {
        // A percent of 1 or more wraps to the start rather than seeking past the end.
        if (seekPercent >= 1) {
            seekPercent = 0;
        }
        startPercent = (float) seekPercent;
        // The duration is scaled by 1000 into milliseconds. For example, 0.25 of a file whose
        // duration call returns 60 gives 15000 ms, which is also where onMixRecordByteData keeps
        // counting from.
        seekMs = (int) (seekPercent * AudioUtils.getFileDuration(audioPath, 1) * 1000);
        MixData mixData = new MixData();
        mixData.seekTimeMs = seekMs;
        mixData.voiceEffectJsonConfigPath = effectConfig.getFilePath();
        startMix(mixData);
    }

    public String finishMix() {
        MixData mixData = new MixData();
        mixData.voiceEffectJsonConfigPath = effectConfig.getFilePath();
        // Each call picks a new timestamped name, so an earlier output file is never overwritten.
        m4aPath = recordDir + "acme" + System.currentTimeMillis() + ".m4a";
        File file = new File(m4aPath);
        if (file.exists()) {
            file.delete();
        }
        mixData.finalM4aPath = m4aPath;
        // If a generation is already in progress, that mixer is stopped and dropped, and initMixer
        // below builds a fresh one. initMixer also restores a mixer that release had cleared.
        if (mixer != null && mixer.isGenerating()) {
            try {
                mixer.cancelGenerate();
                mixer.requestStop();
                mixer.quit();
                mixer.interrupt();
                mixer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        initMixer();
        mixer.startGenerate(mixData);
        // Returns the target path right after asking the mixer to start, not when the file is
        // done.
        return mixData.finalM4aPath;
    }

    public String getM4aPath() {
        return m4aPath;
    }

    public void seekMixByPercent(double seekPercent) {
        seekMix(getCurrentPcmPath(), seekPercent);
    }

    public void seekToMs(int seekTime) {
        // The path is not used by setSeekMs, so null is passed.
        setSeekMs(null, seekTime);
    }

    public void setSeekMs(String audioPath, int seekTimeMs) {
        seekMs = seekTimeMs;
        MixData mixData = new MixData();
        mixData.seekTimeMs = seekMs;
        mixData.voiceEffectJsonConfigPath = effectConfig.getFilePath();
        startMix(mixData);
    }

    public static long getRecordedDuration() {
        // Static so callers need no instance; it gives 0 before create or after release.
        return instance != null ? instance.getRecordedMs() : 0;
    }

    public List<Integer> getVolumeLevels() {
        return volumeLevels;
    }

    public long getRecordedMs() {
        if (recordThread != null) {
            return recordThread.getRecordedMs();
        }
        return 0;
    }

    public MixJsonWriter getEffectConfig() {
        return effectConfig;
    }

    public void startMix(MixData mixData) {
        // The flag is set first, so byte callbacks that arrive once the mix starts are played and
        // counted.
        mixing = true;
        mixer.startRecordMix(true, mixData);
    }

    public void pauseMix() {
        // Only generation is cancelled; the mixing flag and seek position are left untouched.
        mixer.cancelGenerate();
    }

    public void release() {
        // Holds the class lock, the same lock create uses, so a concurrent create cannot see a
        // half-torn-down instance.
        synchronized (RecordManager.class) {
            pcmPath = null;
            m4aPath = null;
            if (listeners != null) {
                listeners.clear();
            }
            if (instance != null) {
                if (recordThread != null) {
                    recordThread.quit();
                    recordThread = null;
                }
                if (voiceProcessor != null) {
                    voiceProcessor.release();

                    voiceProcessor = null;
                }

                if (bgMusic != null) {
                    bgMusic.release();
                    bgMusic = null;
                }

                if (mixer != null) {
                    mixer.quit();
                    mixer = null;
                }
                try {
                    if (phoneReceiver != null) {
                        phoneReceiver.release();
                        phoneReceiver = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared last, so later static calls such as isRecording and getRecordedDuration
            // report an idle state.
            instance = null;
        }
    }

    public void startRecordAndCut(double seekPercent, SuccessListener listener) {
        // Only acts when not recording. The record thread is told to close its stream and reopen
        // from the current path on its next write, and the cut then swaps that path for the
        // truncated copy.
        if (!isRecording()) {
            if (recordThread != null) {
                recordThread.setNewFileRequested(true);
            }
            if (cutThread != null) {
                cutThread.setListener(listener);
                cutThread.startCut(seekPercent);
            }
        }
    }

    public long getMaxRecordTimeMs() {
        return maxRecordTimeMs;
    }

    public static boolean isRecording() {
        return instance != null && instance.recording;
    }

    public String getCurrentPcmPath() {
        return pcmPath;
    }

    public void setPcmPath(String pcmPath) {
        this.pcmPath = pcmPath;
    }

    @Override
    public void onMicOpen() {
        // Mic events are posted so listeners receive them on the main thread rather than the
        // record thread.
        postMessage(1);
    }

    @Override
    public void onMicClosed() {
        postMessage(2);
    }

    @Override
    public void onCreateFinalFileProgress(int percent) {
        for (RecordListener listener : listeners) {
            listener.onCreateFinalFileProgress(percent);
        }
    }

    @Override
    public void onBgMusicPlayProgress(int progress) {
        for (RecordListener listener : listeners) {
            listener.onBgMusicPlayProgress(progress);
        }
    }

    @Override
    public void onVoiceFeatureAdded(int volume) {
        for (RecordListener listener : listeners) {
            listener.onVoiceFeatureAdded(volume);
        }
    }

    @Override
    public void onRecordProgress(int seconds) {
        for (RecordListener listener : listeners) {
            listener.onRecordProgress(seconds);
        }
    }

    @Override
    public void onRecordError(String reason) {
        for (RecordListener listener : listeners) {
            listener.onRecordError(reason);
        }
    }

    @Override
    public void onMaxRecordTimeArrive() {
        for (RecordListener listener : listeners) {
            listener.onMaxRecordTimeArrive();
        }
    }

    @Override
    public void onMixRecordByteData(short[] sData, int offsetInShorts, int sizeInShorts) {
        // Only an active mix is played and counted; listeners below get the raw data either way.
        if (mixing) {
            voiceProcessor.writePcm(sData, offsetInShorts, sizeInShorts);
            byte[] b = AudioUtils.shortsToBytes(sData);
            // The ratio of byte length to short length turns sizeInShorts into a byte count. For
            // example, a ratio of 2 with 1024 shorts gives 2048 bytes, whose duration is then
            // scaled by 1000 into milliseconds.
            int msNow = (int) (AudioUtils.durationFromBytes(
                    (int) (sizeInShorts * (b.length / 1.0 / sData.length)),
                    2) * 1000);
            // Accumulates from the seek start, so the reported time is a position in the whole
            // audio.
            seekMs += msNow;
            onAudioPrePlayMs(seekMs);
        }
        for (RecordListener listener : listeners) {
            listener.onMixRecordByteData(sData, offsetInShorts, sizeInShorts);
        }
    }

    @Override
    public void onMixRecordComplete() {
        mixing = false;
        // Resets the position state so the next mix starts counting from zero unless a seek sets
        // it again.
        seekMs = 0;
        startPercent = 0;
        for (RecordListener listener : listeners) {
            listener.onMixRecordComplete();
        }
    }

    @Override
    public void onHeadsetPullOut() {
        for (RecordListener listener : listeners) {
            listener.onHeadsetPullOut();
        }
    }

    @Override
    public void onHeadsetPluggedIn() {
        for (RecordListener listener : listeners) {
            listener.onHeadsetPluggedIn();
        }
    }

    @Override
    public void onRecordInterrupt() {
        for (RecordListener listener : listeners) {
            listener.onRecordInterrupt();
        }
    }

    @Override
    public void onAudioPrePlayPercent(double percent) {
        for (RecordListener listener : listeners) {
            float pre = startPercent;
            // Maps mixer progress over the remaining span onto the whole file. Example:
            // startPercent 0.4 and percent 0.5 give 0.6 * 0.5 + 0.4 = 0.7.
            listener.onAudioPrePlayPercent((1.0 - pre) * percent + pre);
        }
    }

    @Override
    public void onAudioPrePlayMs(int ms) {
        for (RecordListener listener : listeners) {
            listener.onAudioPrePlayMs(ms);
        }
    }

    @Override
    public void onAudioPrePlayComplete() {
        RecordLog.log("complete!!!!!");
        for (RecordListener listener : listeners) {
            listener.onAudioPrePlayComplete();
        }
    }

    @Override
    public void onMixingError(String reason) {
        RecordLog.log("mixError!!!");
        for (RecordListener listener : listeners) {
            listener.onMixingError(reason);
        }
    }

    @Override
    public void onMixingComplete() {
        for (RecordListener listener : listeners) {
            listener.onMixingComplete();
        }
    }

    @Override
    public void onCallStateChanged(int state) {
        // Ringing or an answered call pauses recording; the idle state is ignored.
        if (state == TelephonyManager.CALL_STATE_RINGING
                || state == TelephonyManager.CALL_STATE_OFFHOOK) {
            pauseRecording();
        }
    }

    @Override
    public void onHeadsetStateChanged(boolean pluggedIn) {
        if (!pluggedIn) {
            postMessage(16);
        } else {
            postMessage(17);
        }
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onProgress(double progress) {
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configurations) {

    }

    @Override
    public void onAudioFocusChanged(int focusChange) {

    }

    /**
     * 发送事件
     */
    private void postMessage(int event) {
        sendMessage(event, 0, null);
    }

    private void sendMessage(int msg, int arg1, Object obj) {
        // Message.obtain reuses a pooled message already targeted at eventHandler.
        Message message = Message.obtain(eventHandler, msg);
        message.arg1 = arg1;
        if (obj != null) {
            message.obj = obj;
        }
        message.sendToTarget();
    }

    /**
     * Runs on the main looper, and the event codes map to listener callbacks.
     */
    private class EventHandler extends Handler {

        private EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int event = msg.what;
            // Stops dispatching if there are no listeners. A null listener or a released instance
            // also stops dispatch to all remaining listeners.
            if (listeners == null || listeners.size() == 0) {
                return;
            }
            for (RecordListener l : listeners) {
                if (l == null || instance == null) {
                    return;
                }
                switch (event) {
                    case 1:
                        l.onMicOpen();
                        break;
                    case 2:
                        l.onMicClosed();
                        break;
                    case 17:
                        l.onHeadsetPluggedIn();
                        break;
                    case 16:
                        l.onHeadsetPullOut();
                        break;
                    case 11:
                        // For codes 11 and 9, the value travels in arg1.
                        l.onRecordProgress(msg.arg1);
                        break;
                    case 9:
                        l.onBgMusicPlayProgress(msg.arg1);
                        break;
                    case 12:
                        // Code 12 needs a String reason in obj; otherwise this listener gets no
                        // call.
                        if (msg.obj instanceof String) {
                            l.onRecordError((String) msg.obj);
                        }
                        break;
                    case 13:
                        l.onMaxRecordTimeArrive();
                        break;
                    case 19:
                        l.onRecordInterrupt();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
