/*
 * Drives two native audio jobs on one background thread. The first is live mixing, which pulls
 * mixed PCM frames and hands them to a RecordListener; the second is generating a final output
 * file. Public methods only set volatile request flags, store the MixData and wake the thread.
 * process reads those flags on each pass: it reinitialises the mixer when initRequested is set,
 * seeks once per start, and pauses when frames run out or an error occurs. Generation runs inside
 * process while a MixProgressThread polls the generator's progress, and cancelGenerate stops the
 * generator from the caller's thread.
 */
package com.ximalaya.android.recordmodule;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import com.ximalaya.android.recordmodule.listener.RecordListener;
import com.ximalaya.android.recordmodule.utils.AudioUtils;
import com.ximalaya.android.recordmodule.data.MixData;
import com.xmly.audio.utils.XmAudioGenerator;
import com.xmly.audio.utils.XmAudioUtils;

public class AudioMixThread extends BaseThread {

    private volatile boolean recordMixing = false, initRequested = false, generateRequested = false, stopRequested = false,
            generating = false, generatorStarted = false, seekDone = false;
    private int bufferSize = 1024;

    private RecordListener listener;

    private XmAudioUtils audioUtils;
    private XmAudioGenerator generator;
    private short[] buffer;
    private MixProgressThread progressThread;
    private int sampleCount = 0;
    private MixData mixData;

    public AudioMixThread() {
        super("_mixThread");
        // The byte size is the minimum AudioTrack buffer for 44.1 kHz stereo 16-bit output, which
        // is then converted into the sample buffer below.
        bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // 保证字节数为偶数，以便转换为short数组
        if (bufferSize % 2 != 0) {
            bufferSize += 1;
        }
        // One sample buffer is created here and refilled by every get_mixed_frame call. A listener
        // that receives it must therefore consume or copy the samples before the next pass.
        buffer = AudioUtils.bytesToShorts(new byte[bufferSize]);
        progressThread = new MixProgressThread();
        start();
    }

    @Override
    protected void process() {
        // A new init request first releases any previous mixer, so each startRecordMix begins with
        // a fresh native instance.
        if (initRequested && audioUtils != null) {
            audioUtils.release();
            audioUtils = null;
        }
        if (initRequested) {
            audioUtils = new XmAudioUtils();
            if (audioUtils.mixer_init(mixData.voiceEffectJsonConfigPath) < 0) {
                if (listener != null) {
                    listener.onMixingError("mix init failed");
                    pause();
                    return;
                }
            }
            // Clearing the request here keeps the mixer from being recreated on every pass of the
            // loop, and sampleCount restarts with each new mixer.
            initRequested = false;
            sampleCount = 0;
        }

        if (recordMixing) {
            // The seek runs at most once per startRecordMix, because seekDone is reset only there
            // and in release. A failed seek stops mixing, reports an error and pauses the thread.
            if (mixData.seekTimeMs > 0 && !seekDone) {
                int ret = audioUtils.mixer_seekTo(mixData.seekTimeMs);
                seekDone = true;
                if (ret < 0) {
                    recordMixing = false;
                    initRequested = false;
                    if (listener != null) {
                        listener.onMixingError("mix seekTo failed");
                    }
                    pause();
                    return;
                }
            }
            int ret = audioUtils.get_mixed_frame(buffer, buffer.length);
            // A zero or negative frame count is treated as the end of the mix.
            if (ret <= 0) {
                initRequested = false;
                recordMixing = false;
                if (listener != null) {
                    listener.onMixRecordComplete();
                }
                // Nothing left to mix: wait for the next start instead of looping idle.
                pause();
            } else if (listener != null) {
                listener.onMixRecordByteData(buffer, 0, ret);
            }
        }
        // The request flag is cleared before the work begins, so one request yields one
        // generation. generatorStarted blocks a second start until startGenerate resets it.
        if (generateRequested) {
            generateRequested = false;
            if (!generatorStarted) {
                generatorStarted = true;
                if (generator == null) {
                    generator = new XmAudioGenerator();
                    progressThread.setGenerator(generator);
                }
                // The progress thread is woken first so it can poll the generator while start runs
                // on this thread.
                progressThread.wakeUp();
                long startTime = System.currentTimeMillis();
                Log.i("混声合成tag", "开始时间：" + startTime);
                int startRet = generator.start(mixData.voiceEffectJsonConfigPath, mixData.finalM4aPath, AudioUtils.needsSpecialHandling() ? 0 : 1);
                if (startRet < 0) {
                    if (listener != null) {
                        listener.onMixingError("mix  error");
                    }
                } else if (!stopRequested && listener != null) {
                    listener.onMixingComplete();
                }
                generating = false;
                this.pause();
                long endTime = System.currentTimeMillis();
                Log.i("混声合成tag", "结束时间：" + endTime + "  耗时：" + (endTime - startTime) / 1000);
            }
        }
    }

    /**
     * Runs on the caller's thread. It sets stopRequested so process skips the completion callback,
     * asks the generator to stop, and pauses both threads.
     */
    public synchronized void cancelGenerate() {
        stopRequested = true;
        if (generator != null) {
            generator.stop();
        }
        if (progressThread != null) {
            progressThread.pause();
        }
        pause();
    }

    @Override
    protected void release() {
        if (audioUtils != null) {
            audioUtils.release();
            audioUtils = null;
        }
        if (generator != null) {
            generator.release();
            generator = null;
        }
        initRequested = false;
        generatorStarted = false;
        generateRequested = false;
        seekDone = false;
        stopRequested = false;
        super.requestStop();
    }

    @Override
    protected void onIdle() {
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
        progressThread.setListener(listener);
    }

    /**
     * Switches the thread to generation: live mixing is turned off and the generator is allowed to
     * start exactly once.
     */
    public void startGenerate(MixData mixData) {
        this.mixData = mixData;
        initRequested = false;
        generating = true;
        recordMixing = false;
        generateRequested = true;
        generatorStarted = false;
        stopRequested = false;
        wakeUp();
    }


    /**
     * Requests a fresh mixer init on the next pass. record decides whether frames are then pulled,
     * and the one-time seek to mixData.seekTimeMs is re-armed.
     */
    public void startRecordMix(boolean record, MixData mixData) {
        this.initRequested = true;
        this.recordMixing = record;
        this.mixData = mixData;
        this.seekDone = false;
        this.stopRequested = false;
        this.wakeUp();
    }

    /**
     * The pause takes effect after the current pass. The native mixer stays allocated until the
     * next init or release.
     */
    public void stopRecordMix() {
        this.initRequested = false;
        this.recordMixing = false;
        this.pause();
    }

    public synchronized boolean isGenerating() {
        return generating;
    }
}
