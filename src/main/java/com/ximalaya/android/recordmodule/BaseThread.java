/*
 * Provides a pausable worker loop for subclasses. run calls process repeatedly while not paused,
 * and while paused it blocks on a private lock until wakeUp notifies it. Threads begin paused, so
 * a subclass does no work until wakeUp, and pause takes effect only after the current process call
 * returns. A listener receives start, pause and end events as the loop changes state. requestStop
 * ends the loop, after which finish clears the message queue.
 */
package com.ximalaya.android.recordmodule;

import android.os.Handler;
import android.os.Looper;

import com.ximalaya.android.recordmodule.listener.ThreadListener;
import com.ximalaya.android.recordmodule.data.Args;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public abstract class BaseThread extends Thread {

    private final Object lock = new byte[0];
    protected volatile boolean paused = true;
    protected volatile boolean stopped = false;
    protected volatile boolean started = false;
    public BlockingDeque<Args> messageQueue = new LinkedBlockingDeque<Args>();
    protected Handler handler = new Handler(Looper.getMainLooper());
    private ThreadListener listener;

    public BaseThread(String name) {
        super(name);
    }

    protected abstract void release();

    protected abstract void onIdle();

    protected abstract void process();

    @Override
    public void run() {
        while (!stopped) {
            // 暂停时挂起线程，直到被唤醒
            if (shouldPause() || paused) {
                markPaused();
                synchronized (lock) {
                    try {
                        // paused is checked again inside the lock because wakeUp clears it before
                        // notifying. Without this recheck, a wake-up arriving between the two
                        // checks would be lost and the thread would wait indefinitely.
                        if (shouldPause() || paused) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // onIdle runs on every pass, even right after waking, before the stop and pause
            // checks.
            onIdle();
            if (stopped) {
                break;
            }
            // An interrupted wait that leaves paused still true sends the loop round to wait
            // again.
            if (paused) {
                continue;
            }
            markStarted();
            try {
                process();
            } catch (Exception e) {
                e.printStackTrace();
                // An exception from process pauses the thread through handleError, so it stays
                // idle until the next wakeUp.
                handleError(e);
            }
        }
        finish();
    }

    boolean shouldPause() {
        return false;
    }

    public void wakeUp() {
        paused = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void pause() {
        paused = true;
    }

    public void requestStop() {
        stopped = true;
        wakeUp();
    }

    /**
     * release runs on the caller's thread before stopping, and requestStop is skipped if the
     * thread is not alive.
     */
    public void quit() {
        release();
        if (this.isAlive()) {
            requestStop();
        }
    }

    /**
     * Queued messages are discarded by finish when the loop ends.
     */
    public void postMessage(int type, Object... params) {
        synchronized (lock) {
            Args args = new Args(type, params);
            messageQueue.offer(args);
        }
    }

    public void handleError(Throwable throwable) {
        this.paused = true;
        if (listener != null) {
            listener.onThreadError(this, throwable);
        }
    }

    /**
     * started records whether a start event was the last one sent, so each start or pause
     * transition is reported only once.
     */
    void markStarted() {
        if (!started) {
            started = true;
            if (listener != null) {
                listener.onThreadEvent(this, ThreadEvent.start);
            }
        }
    }

    private void markPaused() {
        if (started) {
            started = false;
            if (listener != null) {
                listener.onThreadEvent(this, ThreadEvent.pause);
            }
        }
    }

    private void finish() {
        started = false;
        paused = true;
        if (listener != null) {
            listener.onThreadEvent(this, ThreadEvent.end);
        }
        if (!messageQueue.isEmpty()) {
            messageQueue.clear();
        }
    }

    public enum ThreadEvent {
        start,
        pause,
        end,
    }
}
