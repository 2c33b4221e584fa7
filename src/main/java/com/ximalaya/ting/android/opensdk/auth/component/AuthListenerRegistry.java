/*
 * Keeps one process-wide map from key to sign-in listener behind a lazily made singleton. Callers
 * register a listener under a key, look it up later, and unregister it when the sign-in ends. All
 * three map operations lock the instance, so they may run from different threads.
 */
package com.ximalaya.ting.android.opensdk.auth.component;

import android.content.Context;

import com.ximalaya.ting.android.opensdk.auth.call.IXmlyAuthListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in listeners by key, so that a browser started in a new Activity finds its caller's.
 */
public class AuthListenerRegistry {
    private static volatile AuthListenerRegistry sInstance;
    private final Map<String, IXmlyAuthListener> listeners = new HashMap<>();

    public static AuthListenerRegistry getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AuthListenerRegistry.class) {
                if (sInstance == null) {
                    sInstance = new AuthListenerRegistry();
                }
            }
        }
        return sInstance;
    }

    public synchronized IXmlyAuthListener getListener(String key) {
        return listeners.get(key);
    }

    /**
     * A null key or listener is skipped without notice. Registering again under the same key
     * replaces its listener.
     */
    public synchronized void register(String key, IXmlyAuthListener listener) {
        if (key != null && listener != null) {
            listeners.put(key, listener);
        }
    }

    public synchronized void unregister(String key) {
        listeners.remove(key);
    }
}
