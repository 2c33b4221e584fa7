/*
 * Records 16-bit PCM from the microphone at 44100 Hz and appends it to a file whose path comes
 * from RecorderManager. On this BaseThread, startRecording queues an init request (type 103) that
 * onIdle turns into a started AudioRecord. Each process call reads up to 1024 bytes and hands them
 * to a second HandlerThread, where writeData appends them and reports an amplitude to the
 * listener. process stops reading once the file's duration reaches RecorderManager's maximum. A
 * split request makes the next write close the file and take a new path, and release and quit tear
 * down the writer thread, the stream and the recorder.
 */
package com.ximalaya.android.recordmodule;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.ximalaya.android.recordmodule.utils.AudioUtils;
import com.ximalaya.android.recordmodule.data.Args;
import com.ximalaya.android.recordmodule.exception.RecorderException;
import com.ximalaya.android.recordmodule.listener.RecordListener;
import com.ximalaya.android.recordmodule.helper.AmplitudeUtils;
import com.xmly.audio.utils.XmAudioUtils;

import java.io.File;
import java.io.FileOutputStream;

public class RecordThread extends BaseThread {

    private AudioRecord audioRecord;
    private int bufferSize;
    private HandlerThread processThread;
    private Handler processHandler;
    private Context context;
    private FileOutputStream outputStream;
    private String filePath;
    private File file;
    private RecordListener listener;
    /**
     * Last duration computed by process from the file on disk, returned by getRecordedMs.
     */
    private long elapsedMillis = 0;
    /**
     * Set from any thread, then consumed and cleared by writeData on the writer thread.
     */
    private volatile boolean splitRequested = false;

    private XmAudioUtils audioUtils = new XmAudioUtils();

    /**
     * 构造器
     */
    public RecordThread(Context context) {
        super("_RecordThread");
        this.context = context;

        processThread = new HandlerThread("_process_data");
        processThread.start();
        // Runs on _process_data, so file writes and amplitude work do not hold up the reads in
        // process.
        processHandler = new Handler(processThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only what 0 carrying a byte array is written, and nothing once stopped is set,
                // so messages still queued after a stop are dropped; arg1 gives how many bytes of
                // the array are valid.
                if (msg.what == 0 && msg.obj instanceof byte[] && !stopped) {
                    byte[] audioData = (byte[]) msg.obj;
                    int readSize = msg.arg1;

                    writeData(audioData, readSize);
                }
            }
        };

        start();
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    private void writeData(byte[] audioData, int readSize) {
        try {

            // A split closes the current file and clears filePath, so ensureFile asks RecorderManager
            // for a new path before the next write.
            if (splitRequested) {
                splitRequested = false;
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                    synchronized (this) {
                        filePath = null;
                    }
                }
            }

            // A new stream opens in append mode, so any data already at the path is kept and the
            // new audio follows it.
            if (outputStream == null) {
                ensureFile();
                outputStream = new FileOutputStream(file, true);
            }

            outputStream.write(audioData, 0, readSize);
            outputStream.flush();
            // Each write also yields one amplitude value, which the listener receives on the
            // writer thread.
            short[] shortData = AmplitudeUtils.bytesToShorts(audioData);
            int amplitude = AmplitudeUtils.computeAmplitude(shortData,
                    shortData.length, 150);
            if (listener != null) {
                listener.onVoiceFeatureAdded(amplitude);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during writing or amplitude work becomes a RecorderException passed to
            // handleError.
            handleError(new RecorderException(e.getMessage()));
        }
    }

    @Override
    protected void process() {
        String path;
        // filePath is read under the same monitor that writeData holds when a split clears it, so
        // this read cannot interleave with that clearing.
        synchronized (this) {
            ensureFile();
            path = filePath;
        }
        long maxDuration = RecorderManager.peekInstance().getMaxRecordTimeMs();
        // Duration depends on the file and on the recorder's channel count, so the stereo fallback
        // changes the result; 12.5 s gives 12500 ms. Each call that finds the limit reached clamps
        // the value, notifies the listener again and reads nothing.
        elapsedMillis = (long) (AudioUtils.getFileDuration(path, audioRecord.getChannelCount()) * 1000.0);
        //时长到
        if (elapsedMillis >= maxDuration) {
            elapsedMillis = maxDuration;
            if (listener != null) {
                listener.onMaxRecordTimeArrive();
            }
            return;
        }

        // A new array per read lets the posted message own its data while the next read fills a
        // different array.
        byte[] buffer = new byte[1024];
        int readSize = audioRecord.read(buffer, 0, buffer.length);
        // Zero or negative results, which AudioRecord uses for errors, post nothing.
        if (readSize > 0) {
            Message msg = processHandler.obtainMessage();
            msg.what = 0;
            msg.arg1 = readSize;
            msg.obj = buffer;
            msg.sendToTarget();
        }
    }

    /**
     * Asks RecorderManager for a path only when none is held, as on first use or after a split
     * cleared filePath; otherwise the current file is kept.
     */
    private synchronized void ensureFile() {
        if (filePath == null || file == null) {
            filePath = RecorderManager.peekInstance().getPcmPath();
            file = new File(filePath);
        }
    }

    /**
     * Only raises the flag; the writer thread closes the file on its next write.
     */
    public synchronized void setSplitRequested(boolean splitRequested) {
        this.splitRequested = splitRequested;
    }

    @Override
    protected void release() {
        // Pending writes are dropped first, then the writer thread quits (quitSafely on API 18 and
        // up, plain quit below) and join waits for it to end before the stream is closed, so no
        // write overlaps the close.
        processHandler.removeMessages(0);
        processHandler = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                processThread.quitSafely();
            } else {
                processThread.quit();
            }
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
        // Drains queued requests until poll returns null; only type 103, recorder init, is acted
        // on, and other types are discarded.
        if (!messageQueue.isEmpty()) {
            while (true) {
                Args args = messageQueue.poll();
                if (args == null) {
                    break;
                }
                switch (args.type) {
                    case 103:
                        //初始化
                        try {
                            // An earlier recorder is released before a new one is built.
                            if (audioRecord != null) {
                                audioRecord.release();
                            }
                            // First attempt is mono at the minimum buffer size the platform
                            // reports.
                            bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            Log.e("11111","bufferSize:"+bufferSize);
                            audioRecord = new AudioRecord(
                                    MediaRecorder.AudioSource.MIC,
                                    44100,
                                    AudioFormat.CHANNEL_IN_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    bufferSize);
                        } catch (Exception e) {
                            handleError(new RecorderException(e.getMessage()));
                            return;
                        }

                        //如果第一路没成功录音
                        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                            audioRecord.release();

                            //尝试其他的录音方式
                            try {
                                // Fallback is stereo with a fixed 2048-byte buffer; process then
                                // reads stereo data and the duration is computed for two channels.
                                bufferSize = 2048;
                                Log.e("11111","bufferSize:"+bufferSize);
                                audioRecord = new AudioRecord(
                                        MediaRecorder.AudioSource.MIC,
                                        44100,
                                        AudioFormat.CHANNEL_IN_STEREO,
                                        AudioFormat.ENCODING_PCM_16BIT,
                                        bufferSize);
                            } catch (Exception e) {
                                handleError(new RecorderException(e.getMessage()));
                                return;
                            }
                        }


                        //最后如果还没录成功 尝试异常
                        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                            // If neither setup initialized, the recorder is released and the error
                            // reported, so no recording starts.
                            audioRecord.release();
                            handleError(new RecorderException("录音初始化失败，状态异常。"));
                            return;
                        }
                        //开启录音
                        audioRecord.startRecording();

                        // The recording state is checked after startRecording, and a failure is
                        // reported through handleError.
                        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            audioRecord.release();
                            handleError(new RecorderException("录音初始化失败，状态异常。"));
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void startRecording() {
        // An init request is queued only when there is no initialized recorder, so repeat calls
        // reuse the existing one; the listener hears onMicOpen before init has run, and wakeUp
        // lets the thread pick up the request.
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            postMessage(103, new Object[0]);
        }
        if (listener != null) {
            listener.onMicOpen();
        }
        wakeUp();
    }

    @Override
    public void quit() {
        // The thread is asked to quit first, then the recorder is stopped and released, then the
        // audio utils object is released; each step catches its own exception, so a failure does
        // not skip the next.
        super.quit();
        try {

            if (null != audioRecord) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Log.e("anrTesting","before  xmAudioUtils release");
            if (null != audioUtils) {
                audioUtils.release();
                Log.e("anrTesting","after  xmAudioUtils release");
                audioUtils = null;
            }
            Log.e("anrTesting","after  xmAudioUtils null");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Value in ms from the last process call, clamped to the maximum duration.
     */
    public long getRecordedMs() {
        return elapsedMillis;
    }


    @Override
    public void pause() {
        // onMicClosed follows the base pause; the recorder itself is not stopped here.
        super.pause();
        if (listener != null) {
            listener.onMicClosed();
        }
    }

    /**
     * Stops and frees the recorder without ending either thread; because audioRecord is then null,
     * the next startRecording queues a fresh init.
     */
    public void releaseAudioRecord() {
        try {
            if (null != audioRecord) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
