/*
 * Captures 16-bit mono PCM at 44100 Hz from the microphone and appends it to the manager's current
 * PCM file. startRecording queues an init request when no initialized recorder exists, and onIdle
 * builds and starts the AudioRecord. process then reads chunks and hands each one to a separate
 * handler thread. That thread writes the bytes, computes an amplitude, adds it to the manager's
 * volume list and notifies the listener. Each pass also measures the file's duration and stops
 * reading at the manager's maximum. A new-file request makes the writer close its stream and
 * reopen from the manager's path, which a cut may have replaced.
 */
package com.ximalaya.android.recordmodule.edit;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.ximalaya.android.recordmodule.BaseThread;
import com.ximalaya.android.recordmodule.listener.RecordListener;
import com.ximalaya.android.recordmodule.helper.AmplitudeUtils;
import com.ximalaya.android.recordmodule.utils.AudioUtils;
import com.ximalaya.android.recordmodule.data.Args;
import com.ximalaya.android.recordmodule.exception.RecorderException;
import com.xmly.audio.utils.XmAudioUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * <pre>
 *     desc   : 录音的线程
 * </pre>
 */
public class RecordThread extends BaseThread {

    private AudioRecord audioRecord;
    private int bufferSize;
    /**
     * Volatile because the writer thread clears it while the record thread's ensureFile reads it.
     */
    private volatile File pcmFile;
    private FileOutputStream outputStream;
    private volatile String pcmPath;
    private RecordListener listener;
    private Context context;
    private XmAudioUtils audioUtils;
    /**
     * A separate thread, so file writes and amplitude work do not delay the next microphone read.
     */
    private HandlerThread processThread;
    private Handler processHandler;
    private long recordedMs = 0;
    private volatile boolean newFileRequested = false;

    public RecordThread(Context context) {
        super("_RecordThread");
        audioUtils = new XmAudioUtils();
        this.context = context;
        processThread = new HandlerThread("_process_data");
        processThread.start();
        processHandler = new Handler(processThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Writes are skipped once the inherited stopped flag is set.
                if (msg.what == 0 && msg.obj instanceof byte[]
                        && !stopped) {
                    byte[] data = (byte[]) msg.obj;
                    int audioSize = msg.arg1;
                    writeData(data, audioSize);
                }
            }
        };
        start();
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    private void writeData(byte[] sData, int audioSize) {
        try {
            // The flag is cleared first, so the request is handled once. When no stream is open
            // yet, only the flag is reset.
            if (newFileRequested) {
                newFileRequested = false;
                if (outputStream != null) {
                    outputStream.close();
                    // 下次写入时重新打开录音文件
                    outputStream = null;
                    // Clearing the file makes ensureFile fetch the manager's current path, which
                    // may now be the cut copy.
                    pcmFile = null;
                }
            }
            if (outputStream == null) {
                ensureFile();
                // Opened in append mode so data already in the file, such as a cut prefix, is
                // kept.
                outputStream = new FileOutputStream(pcmFile, true);
            }
            outputStream.write(sData, 0, audioSize);
            outputStream.flush();
            short[] buffer = AmplitudeUtils.bytesToShorts(sData);
            int basicVolume = AmplitudeUtils.computeAmplitude(buffer, buffer.length, 150);
            // Depends on the manager instance still existing, the same as the rest of this class.
            RecordManager.getInstance().getVolumeLevels().add(basicVolume);
            if (listener != null) {
                listener.onVoiceFeatureAdded(basicVolume);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handleError(new RecorderException(e.getMessage()));
        }
    }

    @Override
    protected void process() {
        ensureFile();
        long maxTime = RecordManager.getInstance().getMaxRecordTimeMs();
        // Recomputed from the file on every pass, so recordedMs follows what has actually been
        // written.
        recordedMs = (long) (AudioUtils.getFileDuration(pcmPath, 1) * 1000);
        // At or past the maximum, the value is clamped and listeners are told; no audio is read on
        // that pass.
        if (recordedMs >= maxTime) {
            recordedMs = maxTime;
            if (listener != null) {
                listener.onMaxRecordTimeArrive();
            }
        } else {
            // A fresh array for each read is needed because it is handed to the writer thread;
            // reusing one buffer would let the next read overwrite bytes that have not been
            // written yet.
            byte[] sData = new byte[1024];
            int audioSize = audioRecord.read(sData, 0, sData.length);
            Log.i("EditRecordThread", "buffer=" + sData);
            if (audioSize > 0) {
                Handler handler = processHandler;
                // release sets the handler to null, so a pass that overlaps teardown drops its
                // chunk.
                if (handler == null) {
                    return;
                }
                Message message = handler.obtainMessage();
                message.what = 0;
                message.arg1 = audioSize;
                message.obj = sData;
                message.sendToTarget();
            }
        }
    }

    private void ensureFile() {
        if (pcmPath == null || null == pcmFile) {
            // Refreshes both fields together when either one is missing.
            pcmPath = RecordManager.getInstance().getCurrentPcmPath();
            pcmFile = new File(pcmPath);
        }
    }

    public synchronized void setNewFileRequested(boolean newFileRequested) {
        this.newFileRequested = newFileRequested;
    }

    @Override
    protected void release() {
        // Pending writes are dropped, and clearing the handler stops process from queuing more.
        processHandler.removeMessages(0);
        processHandler = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                processThread.quitSafely();
            } else {
                processThread.quit();
            }
            // Waits for the writer thread to end before closing the stream, so no write can run on
            // a closed stream.
            processThread.join();
            processThread = null;
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onIdle() {
        if (messageQueue.isEmpty()) {
            return;
        }
        Args args;
        // Drains every queued request. Any error returns early and leaves later requests in the
        // queue.
        while ((args = messageQueue.poll()) != null) {
            switch (args.type) {
                case 103: {
                    try {
                        // Any earlier recorder is released before it is replaced.
                        if (audioRecord != null) {
                            audioRecord.release();
                        }
                        bufferSize = AudioRecord.getMinBufferSize(
                                44100,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT);
                        Log.e("11111","bufferSize:"+bufferSize);
                        audioRecord = new AudioRecord(
                                MediaRecorder.AudioSource.MIC,
                                44100,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    } catch (Exception e) {
                        handleError(new RecorderException(e.getMessage()));
                        return;
                    }
                    // If the minimum buffer size does not give a usable recorder, it is retried
                    // once with a fixed 2048-byte buffer.
                    if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                        audioRecord.release();
                        try {
                            bufferSize = 2048;
                            Log.e("11111","bufferSize:"+bufferSize);
                            audioRecord = new AudioRecord(
                                    MediaRecorder.AudioSource.MIC,
                                    44100,
                                    AudioFormat.CHANNEL_IN_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT, 2048);
                        } catch (Exception e) {
                            handleError(new RecorderException(e.getMessage()));
                            return;
                        }
                    }
                    // Fails if neither buffer size produced an initialized recorder.
                    if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                        audioRecord.release();
                        handleError(new RecorderException("录音初始化失败，状态异常。"));
                        return;
                    }
                    audioRecord.startRecording();
                    // Starting can fail quietly, so the state is checked before reads are allowed.
                    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.release();
                        handleError(new RecorderException("录音初始化失败，状态异常。"));
                        return;
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    public void startRecording() {
        // Reads the field once, so the null and state checks use the same object.
        AudioRecord record = audioRecord;
        if (null == record
                || record.getState() != AudioRecord.STATE_INITIALIZED) {
            // An init request is queued only when no usable recorder exists; a recorder kept
            // through a pause is reused.
            postMessage(103);
        }
        if (listener != null) {
            listener.onMicOpen();
        }
        // The mic-open notice goes out before the init request has run, so it is sent even if
        // initialization later fails.
        wakeUp();
    }

    @Override
    public void quit() {
        // The base thread is stopped first, before the recorder it reads from is stopped and
        // released.
        super.quit();
        try {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Log.e("anrTesting", "before  xmAudioUtils release");
            if (null != audioUtils) {
                audioUtils.release();
                Log.e("anrTesting", "after  xmAudioUtils release");
                audioUtils = null;
            }
            Log.e("anrTesting", "after  xmAudioUtils null");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getRecordedMs() {
        // Holds the value from the most recent process pass, capped at the maximum record time.
        return recordedMs;
    }

    @Override
    public void pause() {
        // The recorder is paused but not released, so startRecording can resume without building a
        // new one.
        super.pause();
        if (listener != null) {
            listener.onMicClosed();
        }
    }
}
