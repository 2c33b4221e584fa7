/*
 * Cuts the current recording's PCM file down to a leading fraction of its bytes, on a background
 * thread. startCut clamps the ratio, stores it, raises the running flag and wakes the thread.
 * process then copies the kept prefix into a new file in the same directory and deletes the old
 * file. It then points RecordManager at the copy and notifies the listener. The source path is
 * read from RecordManager, so the manager instance must exist when a cut runs.
 */
package com.ximalaya.android.recordmodule.edit;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.ximalaya.android.recordmodule.BaseThread;
import com.ximalaya.android.recordmodule.RecordLog;
import com.ximalaya.android.recordmodule.listener.SuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * <pre>
 *     desc   : 裁剪的线程
 * </pre>
 */
public class CutThread extends BaseThread {

    /**
     * startCut writes this volatile flag after cutRatio, so a worker that reads true here also
     * sees the new ratio.
     */
    private volatile boolean running = false;

    private double cutRatio;
    private SuccessListener listener;
    /**
     * 缓冲区大小：缓冲区字节大小
     */
    private int bufferSize = AudioRecord.getMinBufferSize(44100,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

    public CutThread() {
        // The thread is started as soon as it is built; process does no work until startCut sets
        // running.
        super("_cutThread");
        start();
    }

    public void setListener(SuccessListener listener) {
        this.listener = listener;
    }

    @Override
    protected void process() {
        if (running) {
            RecordLog.log("startCut-------------" + System.currentTimeMillis());
            String pcmPath = RecordManager.getInstance().getCurrentPcmPath();
            File tempPcm = new File(pcmPath);
            long totalSize = tempPcm.length();
            // Example: a 100000-byte file, ratio 0.5 and a 4000-byte buffer give cutNeed 50000,
            // then cutRealSize 50000 - 2000 = 48000.
            long cutNeed = (long) (cutRatio * totalSize);
            long cutRealSize = cutNeed - cutNeed % bufferSize;// bufferSize整数倍
            File cutPcm = new File(tempPcm.getParent(), "acme" + System.currentTimeMillis() + ".pcm");
            // If the file is missing, nothing is copied and running stays true until the next cut.
            if (tempPcm.exists()) {
                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    fis = new FileInputStream(tempPcm);
                    fos = new FileOutputStream(cutPcm);
                    byte[] buffer = new byte[bufferSize];
                    int readNum;
                    // With the example above, twelve full reads bring cutRealSize to 0. The
                    // thirteenth read drives it to -4000, so 0 bytes are written and the loop
                    // breaks. A short read that crosses the limit is clipped the same way.
                    while ((readNum = fis.read(buffer)) > 0) {
                        cutRealSize -= readNum;
                        if (cutRealSize < 0) {
                            fos.write(buffer, 0, (int) (cutRealSize + readNum));
                            fos.flush();
                            break;
                        }
                        fos.write(buffer, 0, readNum);
                        fos.flush();
                    }
                    fis.close();
                    fos.close();
                    // The original is deleted before the manager is given the new path. The record
                    // thread opens the file again from that current path once its new-file request
                    // is handled.
                    tempPcm.delete();
                    RecordManager.getInstance().setPcmPath(cutPcm.getAbsolutePath());
                    if (listener != null) {
                        listener.success();
                    }
                    RecordLog.log("endCut-------------" + System.currentTimeMillis());
                    running = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    running = false;
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            // One cut per startCut: wait for the next wake-up instead of looping idle.
            pause();
        }
    }

    /**
     * A ratio below 0 becomes 0, which leaves an empty file. A ratio above 1 becomes 1, which
     * keeps the whole file rounded down to a buffer multiple.
     */
    public void startCut(double cutRatio) {
        if (cutRatio < 0) {
            cutRatio = 0;
        }
        if (cutRatio > 1) {
            cutRatio = 1;
        }

        this.cutRatio = cutRatio;
        running = true;
        wakeUp();
    }

    @Override
    protected void release() {
    }


    @Override
    protected void onIdle() {
    }
}
