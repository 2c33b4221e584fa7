/*
 * Polls an XmAudioGenerator's progress about every 100 ms on its own thread and forwards each
 * change to a RecordListener. It starts paused; AudioMixThread sets the generator and wakes it,
 * and the thread pauses itself once progress reaches 100.
 */
package com.ximalaya.android.recordmodule;

import android.util.Log;

import com.ximalaya.android.recordmodule.listener.RecordListener;
import com.xmly.audio.utils.XmAudioGenerator;

public class MixProgressThread extends BaseThread {

    private RecordListener listener;
    private XmAudioGenerator generator;
    /**
     * Starts at -1 so the first reading, even 0, counts as a change, although only positive values
     * are forwarded to the listener.
     */
    private int lastProgress = -1;

    public void setGenerator(XmAudioGenerator generator) {
        this.generator = generator;
    }

    public MixProgressThread() {
        super("mixProgress");
        start();
    }

    public void setListener(RecordListener listener) {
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
        int progress = generator.getProgress();
        if (lastProgress != progress) {
            if (progress > 0) {
                if (listener != null) {
                    listener.onCreateFinalFileProgress(progress);
                }
            }
            lastProgress = progress;
            Log.i("合成tag:", "progress：" + progress);
            if (progress == 100) {
                this.pause();
            }
        }
        try {
            // Joining itself waits about 100 ms, which sets the polling interval.
            this.join(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
