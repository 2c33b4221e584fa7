/*
 * Plays raw 16-bit PCM from a file through a streaming AudioTrack at 44100 Hz, doing all its work
 * on one HandlerThread named "PcmPlayer". The public calls load, play, pause, seek and release
 * only post numbered messages, and dispatchCommand maps each one to a private step, so steps run
 * one at a time in the order they were posted. Playback is a self-reposting loop: each loop
 * message reads one buffer from the file, writes it to the track, reports the played fraction to
 * the listener and posts the next loop message. The loop ends when the file runs out or when
 * pauseTrack removes the pending message. A track exists only after openFile has run, either
 * through load or through writePcm.
 */
package com.ximalaya.android.recordmodule;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ximalaya.android.recordmodule.listener.RecordListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <p> Plays pcm audio with AudioTrack </p>
 * <p> Run in Sub-thread  </p>
 */

public class PcmPlayer {

    /**
     * Thread and handler that own the track and the file; every posted command runs on this one
     * thread.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * 音频对象
     */
    private AudioTrack audioTrack;
    /**
     * 通道数
     */
    private int channelCount;
    /**
     * 是否在播放
     */
    private volatile boolean playing = false;
    /**
     * 一次性读入文件的字节数
     */
    private int bufferSize;
    /**
     * 已经写入字节
     */
    private long writtenBytes = 0;
    /**
     * 文件路径
     */
    private String filePath;
    /**
     * 文件
     */
    private RandomAccessFile dataFile;

    /**
     * Monitor held by seekInternal while it moves the file position.
     */
    private Object lock = new Object();


    /**
     * 录音监听器
     */
    private RecordListener listener;

    public PcmPlayer() {
        // Defaults to two channels, which initAudioTrack maps to stereo output.
        this(2);
    }

    public PcmPlayer(int channelCount) {
        this.channelCount = channelCount;
        handlerThread = new HandlerThread("PcmPlayer");
        handlerThread.start();
        // Overriding dispatchMessage sends every message to dispatchCommand after normal dispatch,
        // including the write loop's own code 101.
        handler = new Handler(handlerThread.getLooper()) {

            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                dispatchCommand(msg);
            }
        };
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    private void dispatchCommand(Message msg) {
        // Codes 1, 2, 3, 5 and 6 are posted by load, play, pause, seek and release, 101 is the
        // write loop reposting itself, and unknown codes are ignored.
        switch (msg.what) {
            case 1:
                Log.d("todo", "--------> START");
                openFile();
                break;
            case 2:
                Log.d("todo", "--------> PLAY");
                startPlayback();
                break;
            case 3:
                Log.d("todo", "--------> PAUSE");
                pauseTrack();
                break;
            case 4:
                Log.d("todo", "--------> STOP");
                stopTrack();
                break;
            case 5:
                Log.d("todo", "--------> SEEK :" + (float) msg.obj);
                seekInternal((float) msg.obj);
                break;
            case 6:
                Log.d("todo", "--------> RELEASE");
                releaseResources();
                break;
            case 101:
                Log.d("todo", "--------> LOOP_WRITE");
                loopWriteToTrack();
                break;
            default:
                break;
        }
    }


    /**
     * 加载pcm文件并初始化AudioTrack
     */
    public void load(String path) {
        // A null or empty path posts nothing, so the previously loaded file stays in place.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        filePath = path;
        handler.sendEmptyMessage(1);
    }

    /**
     * 打开文件
     */
    private void openFile() {
        // The track is set up before the path check, so it exists even when no file opens. A
        // missing file leaves dataFile as it was.
        initAudioTrack();
        try {
            if (filePath == null) {
                return;
            }
            RandomAccessFile newFile = new RandomAccessFile(filePath, "r");
            if (dataFile != null) {
                try {
                    dataFile.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            dataFile = newFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * 初始化音频设备
     */
    private void initAudioTrack() {
        // A track that is already playing is kept (play is called again) and bufferSize stays
        // unchanged; any other existing track is released and a new one is built.
        if (audioTrack != null && AudioTrack.PLAYSTATE_PLAYING == audioTrack.getPlayState()) {
            try {
                audioTrack.play();
            } catch (IllegalStateException e) {
                Log.e("PcmPlayer", "initAudioTrack error");
                e.printStackTrace();
            }
            return;
        }

        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }


        int channelCFG = AudioFormat.CHANNEL_OUT_MONO;
        // Only a channel count of exactly 2 gives stereo; every other value plays as mono.
        if (channelCount == 2) {
            channelCFG = AudioFormat.CHANNEL_OUT_STEREO;
        }
        //缓冲区字节大小
        bufferSize = AudioTrack.getMinBufferSize(44100, channelCFG, AudioFormat.ENCODING_PCM_16BIT);

        //创建AudioTrack,播放方式为流方式，即边读边播
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                44100, channelCFG,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);
    }

    /**
     * 循环一次写入数据
     */
    private void loopWriteToTrack() {
        // A fresh array of bufferSize bytes is used per pass, so each pass writes at most one
        // minimum track buffer.
        byte[] buffer = new byte[bufferSize];
        try {
            // A missing or empty file ends the loop without a completion callback.
            if (dataFile == null || dataFile.length() <= 0) {
                Log.e("PcmPlayer", "available < 0");
                return;
            }
            int readSize;
            readSize = dataFile.read(buffer);
            if (readSize > 0) {
                audioTrack.write(buffer, 0, readSize);
                writtenBytes += readSize;
                // writtenBytes is clamped to the file length so the reported fraction stays at
                // most 1; for example, 500000 bytes written of a 1000000-byte file reports 0.5.
                if (writtenBytes >= dataFile.length()) {
                    writtenBytes = dataFile.length();
                }

                if (listener != null) {
                    listener.onAudioPrePlayPercent(writtenBytes * 1.0 / dataFile.length());
                }

            } else if (readSize == -1) {//没有更多数据了
                Log.e("PcmPlayer", "No more data :" + dataFile.length());
                // At end of file the listener hears completion and no loop message is posted, so
                // writing stops until play posts a new one.
                if (listener != null) {
                    listener.onAudioPrePlayComplete();
                }
                return;
            } else {
                // A zero-byte read stops the loop without notifying the listener.
                return;
            }
            // Reposting with a 32 ms delay paces the reads; pauseTrack removes this pending
            // message to stop the loop.
            handler.sendEmptyMessageDelayed(101, 32);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PcmPlayer", "loopWriteToTrack error");
        }
    }

    /**
     * 播放pcm
     */
    public void play() {
        handler.sendEmptyMessage(2);
    }

    /**
     * 开始播放
     */
    private void startPlayback() {
        // Progress counts on from the file's position (a seek sets it). Without an open file the
        // track still starts, but no write loop is posted.
        playing = true;
        try {
            audioTrack.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dataFile == null) {
            return;
        }

        // The first loop message goes out at once rather than after the 32 ms delay.
        handler.sendEmptyMessage(101);
    }


    /**
     * 输入pcm数据
     */
    public void writePcm(short[] pcmBuffer, int offsetInShorts, int sizeInShorts) {
        // When not playing, the first write opens the file and starts the track directly on the
        // caller's thread and resets writtenBytes to 0; after that, shorts go straight into the
        // track.
        if (!playing) {
             openFile();
             startPlayback();
            playing = true;
            writtenBytes = 0;
        }
        audioTrack.write(pcmBuffer, offsetInShorts, sizeInShorts);

    }

    /**
     * 暂停
     */
    public void pause() {
        handler.sendEmptyMessage(3);
    }

    private void pauseTrack() {
        playing = false;
        try {
            if (audioTrack != null) {
                audioTrack.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Removing pending loop messages is what halts reading; the file position and writtenBytes
        // are kept, so play resumes from the same place.
        handler.removeMessages(101);
    }

    /**
     * 快进，seek
     *
     * @param progress 进度0~1
     */
    public void seek(float progress) {
        Message msg = handler.obtainMessage();
        msg.what = 5;
        msg.obj = progress;
        handler.sendMessage(msg);
    }

    private void seekInternal(float progress) {
        synchronized (lock) {
            try {
                if (dataFile == null) {
                    return;
                }

                // progress is a 0 to 1 fraction of the file length, rounded down to a multiple of
                // bufferSize. For example, progress 0.5, a length of 1000000 and a bufferSize of
                // 4096 give 500000 minus (500000 % 4096 = 288), which is 499712. writtenBytes
                // becomes that offset, so later progress reports count from it.
                writtenBytes = 0;
                long toSeek = (long) (progress * dataFile.length());
                toSeek = toSeek - toSeek % bufferSize;//按缓冲区大小对齐
                writtenBytes += toSeek;
                dataFile.seek(toSeek);
                // Flush is asked to discard track data queued from the old position.
                audioTrack.flush();
            } catch (Exception e) {
                Log.e("PcmPlayer", "seek error");
                e.printStackTrace();
            }
        }
    }

    /**
     * 停止播放
     */
    private void stopTrack() {
        try {
            // Sets playing to false, so the next writePcm reopens and restarts; the file and its
            // position are left as they are.
            playing = false;
            if (audioTrack != null) {
                audioTrack.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 释放
     */
    public void release() {
        handler.sendEmptyMessage(6);
    }

    /**
     * Public, and also reached through the release message; once handlerThread quits, commands
     * posted later are no longer processed.
     */
    public void releaseResources() {
        playing = false;
        if (audioTrack != null) {
            try {
                audioTrack.release();
                if (dataFile != null) {
                    dataFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        handlerThread.quit();

    }

    /**
     * playing is volatile, so any thread reads the latest value set on the player thread.
     */
    public boolean isPlaying() {
        return playing;
    }
}
