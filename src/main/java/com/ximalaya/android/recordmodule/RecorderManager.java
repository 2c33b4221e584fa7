/*
 * A single shared recorder that ties together the microphone recording thread, a PCM player for
 * previewing the effect mix, a mix thread that builds the final m4a, a cut thread, a
 * background-music player and a phone/headset receiver. Callers start and stop recording into
 * pcmPath, seek to preview the mixed audio, then call finishRecording to get the m4a path, and
 * release() to tear everything down. The class is itself the listener of each component and passes
 * events on to the registered RecordListeners. Some events go out at once on the thread that
 * reported them; mic and headset events go through a Handler on the main looper. recording,
 * mixing, prePlayMs and prePlayPercent are shared between the public calls and those callbacks.
 */
package com.ximalaya.android.recordmodule;

import android.content.Context;
import android.media.AudioRecordingConfiguration;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.ximalaya.android.recordmodule.audio.PhoneEventReceiver;
import com.ximalaya.android.recordmodule.listener.RecordListener;
import com.ximalaya.android.recordmodule.listener.SuccessListener;
import com.ximalaya.android.recordmodule.helper.MixJsonWriter;
import com.ximalaya.android.recordmodule.utils.AudioUtils;
import com.ximalaya.android.recordmodule.data.MixData;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RecorderManager implements
        AudioPlayer.PlayerListener,
        PhoneEventReceiver.CallbackListener, RecordListener {

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built object; release()
     * sets it back to null so the next getInstance builds a new one.
     */
    private static volatile RecorderManager instance;
    /**
     * Bound to the main looper, so events sent through sendEvent reach listeners on the main
     * thread whichever thread reported them.
     */
    private final EventHandler eventHandler;
    private AudioPlayer bgMusicController; //背景音乐
    private RecordThread recorder; //录音
    private PcmPlayer voiceProcessor;//音效
    /**
     * Overwritten by every getInstance call; getInstance(context) sets it to false even if an
     * earlier call turned it on.
     */
    public static boolean debug;

    /**
     * Set by startRecording and cleared by stopRecording (also on an incoming call);
     * pauseRecording leaves it true.
     */
    private boolean recording = false;//标识是否正在录音
    /**
     * Built once by startRecording and reused by later starts until release() or setPcmPath
     * changes it.
     */
    private String pcmPath;//pcm
    private String m4aPath;//m4a
    private String recordDir;//录音存放文件夹
    private MixJsonWriter effectConfig;// 音效配置文件管理器

    private PhoneEventReceiver phoneReceiver; //电话广播接收器
    private Context appContext;
    /**
     * 90 × 60 × 1000 = 5,400,000 ms; this class only exposes it through getMaxRecordTimeMs.
     */
    private long maxRecordTimeMs = 90 * 60 * 1000; //最大录制时间(默认为90分钟)
    /**
     * A copy-on-write set ignores duplicate adds, and each loop walks a snapshot, so a listener
     * may add or remove listeners inside a callback.
     */
    private Set<RecordListener> listeners = new CopyOnWriteArraySet<>();

    private AudioMixThread mixThread;//录音音效混合线程
    private AudioCutThread cutThread;
    /**
     * Gates onMixRecordByteData: only while true are mixed samples written to voiceProcessor and
     * the preview position advanced.
     */
    private volatile boolean mixing = false;
    /**
     * Preview position in ms: seeded by a seek and then increased by each chunk of mixed data.
     */
    private int prePlayMs;
    /**
     * Fraction of the file where the current preview started, used to rescale preview percent
     * callbacks; reset to 0 when a mix completes.
     */
    private float prePlayPercent = 0;

    /**
     * The context and debugMode matter only on the first call after creation or release(); later
     * calls just update the debug flag.
     */
    public static RecorderManager getInstance(Context context, boolean debugMode) {
        debug = debugMode;
        if (instance == null) {
            synchronized (RecorderManager.class) {
                if (instance == null) {
                    instance = new RecorderManager(context);
                }
            }
        }
        return instance;
    }

    public static RecorderManager getInstance(Context context) {
        return getInstance(context, false);
    }

    /**
     * Returns null before the first getInstance and again after release(). Not synchronized: the
     * record thread's writer reads it while release() holds the class lock and waits for it.
     */
    @Nullable
    public static RecorderManager peekInstance() {
        return instance;
    }

    private RecorderManager(Context context) {
        // Keeps the application context, not the passed one, so the long-lived singleton holds no
        // Activity.
        appContext = context.getApplicationContext();
        eventHandler = new EventHandler(Looper.getMainLooper());
        // Calling getRecordDir here also fills in recordDir with the default folder, so
        // startRecording's path concatenation has a directory even if setRecordDir is never
        // called.
        Log.d("todo", "RecorderManager 初始化路径 recordOutPath = " + getRecordDir());
        // The recorder, voiceProcessor and mix thread all report back to this object, which relays
        // the events to listeners.
        recorder = new RecordThread(context);
        recorder.setListener(this);
        voiceProcessor = new PcmPlayer();
        voiceProcessor.setListener(this);
        cutThread = new AudioCutThread();
        ensureMixThread();
        effectConfig = new MixJsonWriter();
        bgMusicController = new AudioPlayer(context);
    }

    /**
     * Creates the mix thread only when absent; finishRecording nulls it to force a new one.
     */
    private void ensureMixThread() {
        if (mixThread == null) {
            mixThread = new AudioMixThread();
            mixThread.setListener(this);
        }
    }

    /**
     * The directory is concatenated directly with file names, so it should end with a separator,
     * as the default from getRecordDir does; an existing plain file at this path throws, and a
     * missing one is created.
     */
    public void setRecordDir(String recordDir) {
        this.recordDir = recordDir;
        File file = new File(this.recordDir);
        if (file.exists()) {
            if (!file.isDirectory()) {
                throw new IllegalArgumentException("该文件已存在，且不是文件夹。");
            }
        } else {
            file.mkdirs();
        }
    }

    public void addListener(RecordListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RecordListener listener) {
        listeners.remove(listener);
    }

    /**
     * The flag is set before the recorder starts, so isRecording() is already true for listeners
     * reacting to the start.
     */
    public void startRecording() {
        recording = true;
        if (pcmPath == null) {
            pcmPath = recordDir + "xmly" + System.currentTimeMillis() + ".pcm";
        }
        if (recorder != null) {
            recorder.startRecording();
        }
    }

    /**
     * Pauses the recorder rather than quitting it, so a later startRecording can continue into the
     * same pcmPath.
     */
    public void stopRecording() {
        recording = false;
        if (recorder != null) {
            recorder.pause();
        }
    }

    public void pauseRecording() {
        if (isRecording() && recorder != null) {
            recorder.pause();
        }
    }

    /**
     * Clearing mixing stops onMixRecordByteData from feeding the player, and the mix thread is
     * told to stop the preview mix.
     */
    public void stopPrePlay(){
        voiceProcessor.pause();
        mixing = false;
        mixThread.stopRecordMix();
    }

    /*---------------------------PUBLIC METHODS---------------------------*/

    public void setBgMusicPath(String bgMusicPath) {
        bgMusicController.play(bgMusicPath);
    }

    /**
     * Progress is set before play so playback starts from that point.
     */
    public void setBgMusic(String bgMusicPath, double progress) {
        bgMusicController.setProgress(progress);
        setBgMusicPath(bgMusicPath);
    }

    public void setBgMusicLoop(boolean loop) {
        bgMusicController.setLooping(loop);
    }

    public void pauseBgMusic() {
        bgMusicController.stop();
    }

    /**
     * Starts a preview mix from a fraction of the given PCM file; prePlayPercent keeps that
     * fraction for rescaling later percent callbacks.
     */
    public void seekByPercent(String mixPcmPath, double percent) {
        // A fraction of 1.0 or more wraps to the start instead of seeking past the end.
        if (percent >= 1.0) {
            percent = 0.0;
        }
        this.prePlayPercent = (float) percent;
        // Example: percent 0.25 with a file duration value of 120 gives prePlayMs = 0.25 × 120 ×
        // 1000 = 30000.
        prePlayMs = (int) (percent * AudioUtils.getFileDuration(mixPcmPath, 1) * 1000.0);
        MixData mixData = new MixData();
        mixData.seekTimeMs = prePlayMs;
        mixData.voiceEffectJsonConfigPath = effectConfig.getFilePath();
        startMixing(mixData);
    }

    /**
     * 生成最终的 m4a 文件，返回其路径
     */
    public String finishRecording() {
        MixData mixData = new MixData();
        mixData.voiceEffectJsonConfigPath = effectConfig.getFilePath();
        // A new timestamped name on every call, so each finish produces a separate file.
        m4aPath = getRecordDir() + "xmly" + System.currentTimeMillis() + ".m4a";
        File file = new File(m4aPath);
        if (file.exists()) {
            file.delete();
        }
        mixData.finalM4aPath = m4aPath;
        // A generation already running is cancelled and its thread torn down, with any failure
        // only printed, so the new request starts on a fresh thread.
        if (mixThread != null && mixThread.isGenerating()) {
            try {
                mixThread.cancelGenerate();
                mixThread.requestStop();
                mixThread.quit();
                mixThread.interrupt();
                mixThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Recreates the mix thread if it was discarded above.
        ensureMixThread();
        mixThread.startGenerate(mixData);
        // The path is returned straight away; the mix thread produces the file and reports
        // progress through onCreateFinalFileProgress.
        return mixData.finalM4aPath;
    }

    public String getM4aPath() {
        return m4aPath;
    }

    public void seekByPercentCurrent(double percent) {
        seekByPercent(getPcmPath(), percent);
    }

    public void seekTo(int mS) {
        seekTo(null, mS);
    }

    /**
     * Unlike seekByPercent this leaves prePlayPercent unchanged, so onAudioPrePlayPercent keeps
     * scaling by the last percent seek, or by 0 after a completed mix.
     */
    public void seekTo(String mixPcmPath, int mS) {
        this.prePlayMs = mS;
        MixData mixData = new MixData();
        mixData.seekTimeMs = prePlayMs;
        mixData.voiceEffectJsonConfigPath = effectConfig.getFilePath();
        startMixing(mixData);
    }

/*---------------------------OTHER METHODS---------------------------*/

    /**
     * 启动电话监听
     *
     * @return true -耳机在线
     */
    public static boolean startPhoneListener() {
        try {
            // The receiver is created once per instance and kept until release(); a failure while
            // creating it is printed and the call goes on.
            if (null != instance && null == instance.phoneReceiver) {
                instance.phoneReceiver = new PhoneEventReceiver(instance.appContext);
                instance.phoneReceiver.setListener(instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // False when there is no instance or no receiver; otherwise the wired-headset state.
        return instance != null && instance.phoneReceiver != null && instance.phoneReceiver.isWiredHeadsetOn();
    }

    /**
     * Returns 0 when no instance exists, so it is safe to call before getInstance or after
     * release().
     */
    public static long getRecordedDuration() {
        if (instance != null) {
            return instance.getRecordedMs();
        }
        return 0;
    }

    public long getRecordedMs() {
        if (recorder != null) {
            return recorder.getRecordedMs();
        }
        return 0;
    }

    // ---------------------- 获取录制配置文件 ---------------------
    public MixJsonWriter getEffectConfig() {
        return effectConfig;
    }

    /**
     * Requires a live mix thread: release() nulls mixThread, so this must not run after it.
     */
    public void startMixing(MixData mixData) {
        mixing = true;
        mixThread.startRecordMix(true, mixData);
    }

    public void pauseMixing() {
        mixThread.cancelGenerate();
    }

    /**
     * 释放所有资源
     */
    public void release() {
        // Holds the same class lock as getInstance's creation block, so creation and teardown
        // cannot interleave.
        synchronized (RecorderManager.class) {
            pcmPath = null;
            m4aPath = null;
            // Listeners are cleared first, so callbacks arriving during teardown reach no one.
            if (listeners != null) {
                listeners.clear();
            }
            if (instance != null) {
                if (recorder != null) {
                    recorder.quit();
                    recorder = null;
                }
                if (voiceProcessor != null) {
                    voiceProcessor.release();
                    voiceProcessor = null;
                }
                if (bgMusicController != null) {
                    bgMusicController.release();
                    bgMusicController = null;
                }
                if (mixThread != null) {
                    mixThread.quit();
                    mixThread = null;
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
            // Clearing instance makes isRecording() false and lets queued Handler events return
            // early.
            instance = null;
        }
    }

    public void flushRecorder() {
        // Takes the class lock so it cannot run while release() is nulling the recorder.
        synchronized (RecorderManager.class) {
            if (instance != null) {
                if (recorder != null) {
                    recorder.releaseAudioRecord();
                }
            }
        }
    }

    // 剪辑的线程
    public void startRecordAndCut(double splitEndPercent, SuccessListener listener) {
        // Ignored while recording; the cut only runs on a stopped recording.
        if (isRecording()){
            return;
        }
        if (recorder != null) {
            // Marks the recorder for a split before the cut thread starts working at
            // splitEndPercent.
            recorder.setSplitRequested(true);
        }
        if (cutThread != null) {
            cutThread.setListener(listener);
            cutThread.startCut(splitEndPercent);
        }
    }

    /*---------------------------GETTER & SETTER---------------------------*/
    public long getMaxRecordTimeMs() {
        return maxRecordTimeMs;
    }

    public static boolean isRecording() {
        return instance != null && instance.recording;
    }


    public String getPcmPath() {
        return pcmPath;
    }


    public void setPcmPath(String pcmPath) {
        this.pcmPath = pcmPath;
    }

    /**
     * 获取存储根路径
     */
    public String getStorageRoot() {
        String cacheRoot;
        // From KitKat on, uses the app's own documents folder on external storage; if that folder
        // is unavailable the root becomes "", giving a record dir of File.separator + "xmlyRecord"
        // + File.separator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && appContext != null) {
            File documentDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            cacheRoot = null != documentDir ? documentDir.getAbsolutePath() : "";
        } else {
            cacheRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return cacheRoot;
    }

    /**
     * 获取音频存放文件夹
     */
    public String getRecordDir() {
        if (recordDir == null) {
            // 没有设置，获取默认路径
            String storageRoot = getStorageRoot();
            // Goes through setRecordDir so the default folder is also created, or rejected if a
            // file has that name.
            setRecordDir(storageRoot + File.separator + "xmlyRecord" + File.separator);
        }
        return recordDir;
    }

    /*---------------------------RecordListener LISTENER---------------------------*/
    @Override
    public void onMicOpen() {
        // Mic events are posted to the main-thread Handler rather than forwarded directly like
        // most callbacks below.
        sendEvent(MSG_WHAT_ON_MIC_OPEN);
    }

    @Override
    public void onMicClosed() {
        sendEvent(MSG_WHAT_ON_MIC_CLOSED);
    }

    @Override
    public void onCreateFinalFileProgress(int percent) {
        // Forwarded at once on whichever thread the component called back on.
        for (RecordListener l : listeners) {
            l.onCreateFinalFileProgress(percent);
        }
    }

    @Override
    public void onBgMusicPlayProgress(int msec) {
        for (RecordListener l : listeners) {
            l.onBgMusicPlayProgress(msec);
        }
    }

    @Override
    public void onVoiceFeatureAdded(int feature) {
        for (RecordListener l : listeners) {
            l.onVoiceFeatureAdded(feature);
        }
    }

    @Override

    public void onRecordProgress(int msec) {
        for (RecordListener l : listeners) {
            l.onRecordProgress(msec);
        }
    }

    @Override
    public void onRecordError(String msg) {
        for (RecordListener l : listeners) {
            l.onRecordError(msg);
        }
    }

    @Override
    public void onMaxRecordTimeArrive() {
        for (RecordListener l : listeners) {
            l.onMaxRecordTimeArrive();
        }
    }

    @Override
    public void onMixRecordByteData(short[] data, int offsetInShorts, int sizeInShorts) {
        // Only while a preview is running: the samples are played and the preview clock advances.
        if (mixing) {
            voiceProcessor.writePcm(data, offsetInShorts, sizeInShorts);
            // Ratio of bytes to shorts after conversion; for 16-bit samples this is 2.
            int byteSize = AudioUtils.shortsToBytes(data).length;
            double bitRate = 1.0 * byteSize / data.length;
            // Example: 1024 shorts at ratio 2 give 2048 bytes, converted to a duration with the
            // factor 2; the result × 1000 is added to prePlayMs.
            double tempPlayMs = AudioUtils.durationFromBytes((int) (sizeInShorts * bitRate), 2);
            int millis = (int) (tempPlayMs * 1000);
            prePlayMs += millis;
            onAudioPrePlayMs(prePlayMs);
        }
        for (RecordListener l : listeners) {
            l.onMixRecordByteData(data, offsetInShorts, sizeInShorts);
        }
    }

    @Override
    public void onMixRecordComplete() {
        // A finished preview clears the seek state, so the next preview starts counting from 0.
        mixing = false;
        prePlayMs = 0;
        prePlayPercent = 0;
        for (RecordListener l : listeners) {
            l.onMixRecordComplete();
        }
    }

    @Override
    public void onHeadsetPullOut() {
        for (RecordListener l : listeners) {
            l.onHeadsetPullOut();
        }
    }

    @Override
    public void onHeadsetPluggedIn() {
        for (RecordListener l : listeners) {
            l.onHeadsetPluggedIn();
        }
    }

    @Override
    public void onRecordInterrupt() {
        for (RecordListener l : listeners) {
            l.onRecordInterrupt();
        }
    }

    @Override
    public void onAudioPrePlayPercent(double percent) {
        // 换算为从 seek 起点开始的整体进度
        for (RecordListener l : listeners) {
            // Maps the player's fraction onto the part of the file after the seek point: with
            // prePlayPercent 0.4 and percent 0.5, listeners get 0.6 × 0.5 + 0.4 = 0.7.
            l.onAudioPrePlayPercent((1.0 - prePlayPercent) * percent + prePlayPercent);
        }
    }



    @Override
    public void onAudioPrePlayMs(int ms) {
        for (RecordListener l : listeners) {
            l.onAudioPrePlayMs(ms);
        }
    }

    @Override
    public void onAudioPrePlayComplete() {
        RecordLog.log("complete!!!!!");
        for (RecordListener l : listeners) {
            l.onAudioPrePlayComplete();
        }
    }

    @Override
    public void onMixingError(String message) {
        RecordLog.log("mixError!!!");
        for (RecordListener l : listeners) {
            l.onMixingError(message);
        }
    }

    @Override
    public void onMixingComplete() {
        for (RecordListener l : listeners) {
            l.onMixingComplete();
        }
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {

    }

    /*---------------------------PhoneEventReceiver LISTENER---------------------------*/
    @Override
    public void onCallStateChanged(int state) {
        // 电话状态更新（比如接电话时,电话响铃或者接通）时回调
        if (TelephonyManager.CALL_STATE_OFFHOOK == state
                || TelephonyManager.CALL_STATE_RINGING == state) {
            // Ringing or an answered call stops recording and clears the recording flag.
            stopRecording();
        }
    }

    @Override
    public void onHeadsetStateChanged(boolean pluggedIn) {
        // Headset changes go through the main-thread Handler like the mic events.
        if (!pluggedIn) {
            sendEvent(MSG_WHAT_ON_HEADSET_PULL_OUT);
        } else {
            sendEvent(MSG_WHAT_ON_HEADSET_PLUGGED_IN);
        }
    }

    /*---------------------------AudioPlayer.PlayerListener LISTENER---------------------------*/

    @Override
    public void onAudioFocusChanged(int focusChange) {
    }

    @Override
    public void onProgress(double progress) {
    }

    @Override
    public void onComplete() {
    }


    /*-----------------------------HANDLER EVENT BUS------------------------------*/
    private static final int MSG_WHAT_ON_MIC_OPEN = 1;
    private static final int MSG_WHAT_ON_MIC_CLOSED = 2;
    private static final int MSG_WHAT_ON_RECORD_PROGRESS = 11;
    private static final int MSG_WHAT_ON_BG_PLAY_PROGRESS = 9;
    private static final int MSG_WHAT_ON_RECORD_ERROR = 12;

    private static final int MSG_WHAT_ON_MAX_RECORD_TIME_ARRIVE = 13;
    private static final int MSG_WHAT_ON_HEADSET_PULL_OUT = 16;
    private static final int MSG_WHAT_ON_HEADSET_PLUGGED_IN = 17;
    private static final int MSG_WHAT_ON_RECORD_INTERRUPT = 19;


    /**
     * Sends an event code with no argument and no payload.
     */
    private void sendEvent(int msgWhat) {
        sendMessage(msgWhat, 0, null);
    }

    private void sendMessage(int msgWhat, int arg1, Object obj) {
        // Takes a pooled Message aimed at eventHandler; sendToTarget queues it on the main looper.
        Message m = Message.obtain(eventHandler, msgWhat);
        m.arg1 = arg1;
        // obj is set only when given, so events without a payload carry null.
        if (null != obj) {
            m.obj = obj;
        }
        m.sendToTarget();
    }

    /**
     * Inner class so it can read listeners and instance; it turns queued event codes into listener
     * calls on the main thread.
     */
    private class EventHandler extends Handler {

        private EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            // Events queued before release() or before any listener was added are dropped here.
            if (listeners == null || listeners.size() == 0) {
                return;
            }
            for (RecordListener l : listeners) {
                // A null listener or a cleared instance ends the whole loop, so the remaining
                // listeners also miss this event.
                if (null == l || null == instance) {
                    return;
                }
                switch (what) {
                    case MSG_WHAT_ON_RECORD_PROGRESS:
                        l.onRecordProgress(msg.arg1);
                        break;
                    case MSG_WHAT_ON_RECORD_ERROR:
                        // An error event is delivered only if its payload is a String.
                        if (msg.obj instanceof String) {
                            l.onRecordError((String) msg.obj);
                        }
                        break;
                    case MSG_WHAT_ON_MAX_RECORD_TIME_ARRIVE:
                        l.onMaxRecordTimeArrive();
                        break;

                    case MSG_WHAT_ON_BG_PLAY_PROGRESS:
                        l.onBgMusicPlayProgress(msg.arg1);
                        break;

                    case MSG_WHAT_ON_MIC_OPEN:
                        l.onMicOpen();
                        break;

                    case MSG_WHAT_ON_MIC_CLOSED:
                        l.onMicClosed();
                        break;

                    case MSG_WHAT_ON_RECORD_INTERRUPT:
                        l.onRecordInterrupt();
                        break;

                    case MSG_WHAT_ON_HEADSET_PLUGGED_IN:
                        l.onHeadsetPluggedIn();
                        break;

                    case MSG_WHAT_ON_HEADSET_PULL_OUT:
                        l.onHeadsetPullOut();
                        break;

                }
            }
        }
    }
}
