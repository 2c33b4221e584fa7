/*
 * Runs a background thread that truncates the recorder's current PCM file to a fraction of its
 * length. startCut clamps the fraction, stores it, sets the pending flag and wakes the thread.
 * process then copies that many leading bytes into a new file in the same directory, deletes the
 * old file, points RecorderManager at the new path and notifies the listener. After each pass the
 * thread pauses again until the next startCut.
 */
package com.ximalaya.android.recordmodule;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.ximalaya.android.recordmodule.listener.SuccessListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioCutThread extends BaseThread {

    private SuccessListener listener;
    private int bufferSize;
    private double cutRatio;
    /**
     * Set by startCut and cleared by process once a cut finishes or throws; it is volatile because
     * the caller's thread writes it and this thread reads it.
     */
    private volatile boolean pending = false;

    public AudioCutThread() {
        super("_cutThread");
        // The minimum AudioRecord buffer for 44.1 kHz mono 16-bit input serves both as the copy
        // chunk size and as the unit the cut length is aligned to.
        bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        start();
    }

    public void setListener(SuccessListener listener) {
        this.listener = listener;
    }

    @Override
    protected void release() {

    }

    @Override
    protected void onIdle() {

    }

    @Override
    protected void process() {
        if (pending) {
            RecordLog.log("startCut-------------" + System.currentTimeMillis());
            String pathName = RecorderManager.peekInstance().getPcmPath();
            File pcmFile = new File(pathName);
            long cutSize = pcmFile.length();
            // Example: a 100000-byte file with cutRatio 0.5 gives 50000, and with a buffer size of
            // 3584 the alignment below trims it to 46592, which is exactly 13 chunks.
            cutSize = (long) (cutSize * cutRatio);
            // 截取长度按缓冲区大小对齐
            cutSize = cutSize - (cutSize % bufferSize);
            File dest = new File(pcmFile.getParent(), "xmly" + System.currentTimeMillis() + ".pcm");
            if (pcmFile.exists()) {
                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    fis = new FileInputStream(pcmFile);
                    fos = new FileOutputStream(dest);
                    byte[] buffer = new byte[bufferSize];
                    int read = -1;
                    while ((read = fis.read(buffer)) > 0) {
                        // When fewer bytes remain to keep than were just read, only the remainder
                        // is written and copying stops. The remainder can be zero, in which case
                        // nothing more is written.
                        if (cutSize - read < 0) {
                            fos.write(buffer, 0, (int) cutSize);
                            fos.flush();
                            break;
                        }
                        cutSize -= read;
                        fos.write(buffer, 0, read);
                        fos.flush();
                    }
                    fis.close();
                    fos.close();
                    // The source file is deleted only after the copy has completed. The recorder's
                    // path is then switched to the truncated file so later reads use it.
                    pcmFile.delete();
                    RecorderManager.peekInstance().setPcmPath(dest.getAbsolutePath());
                    if (listener != null) {
                        listener.success();
                    }
                    RecordLog.log("endCut-------------" + System.currentTimeMillis());
                    pending = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    pending = false;
                } finally {
                    closeQuietly(fis);
                    closeQuietly(fos);
                }
            }
            // One cut per startCut: wait for the next wake-up instead of looping idle.
            pause();
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ratios outside 0..1 are clamped, and a ratio of 0 gives cutSize 0, which produces an empty
     * output file.
     */
    public void startCut(double cutRatio) {
        if (cutRatio < 0) {
            cutRatio = 0;
        }
        if (cutRatio > 1) {
            cutRatio = 1;
        }
        this.cutRatio = cutRatio;
        pending = true;
        this.wakeUp();
    }
}
