/*
 * Handler that forwards each message to a MessageHandler held only through a weak reference, so
 * queued messages do not keep that target alive.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * handler 防止内存泄露
 */
public class WeakHandler extends Handler {
    private WeakReference<MessageHandler> mReference;
    public WeakHandler(MessageHandler handler) {
        mReference = new WeakReference<>(handler);
    }

    public interface MessageHandler {
        void handleMessage(Message msg);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageHandler handler = mReference.get();
        // Once the target has been collected, messages are dropped without any notice.
        if (handler != null) {
            handler.handleMessage(msg);
        }
    }

}
