package com.ximalaya.reactnative.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that keeps its callback weakly, so pending messages do not keep a view.
 */
public class MessageHandler extends Handler {

    public interface MessageCallback {
        void handleMessage(Message msg);
    }

    private final WeakReference<MessageCallback> callbackRef;

    public MessageHandler(MessageCallback callback) {
        super(Looper.getMainLooper());
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageCallback callback = callbackRef.get();
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }
}
