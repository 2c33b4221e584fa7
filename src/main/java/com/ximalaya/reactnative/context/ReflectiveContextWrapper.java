/*
 * A ContextWrapper created with no base, whose base is set later by writing ContextWrapper's mBase
 * field through reflection to a given Activity. Because the base can change, each service binding
 * and receiver registration records the base that was current when it was made. Unbinding and
 * unregistering then go through that same context. The map holds its keys weakly, so connections
 * and receivers dropped elsewhere do not stay reachable through it.
 */
package com.ximalaya.reactnative.context;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

/**
 * 可通过反射将自身的 mBase 替换为指定 Activity 的 ContextWrapper，
 * 并记录绑定服务、注册广播时的 base context，解绑时使用同一个 context。
 */
public class ReflectiveContextWrapper extends ContextWrapper {
    private static volatile boolean sBaseReplaced = false;
    private static volatile boolean sRegistrationHooked = false;
    private static Field baseContextField;

    private WeakHashMap<Object, Context> boundContexts;

    /**
     * Starts with a null base, so replaceBaseContext must succeed before any call that delegates
     * to the base.
     */
    protected ReflectiveContextWrapper() {
        super(null);
        boundContexts = new WeakHashMap<>();
    }

    /**
     * 通过反射将 mBase 替换为传入的 activity
     */
    public boolean replaceBaseContext(Activity activity) {
        try {
            // Uses the cached field if one is set, otherwise looks up ContextWrapper's private
            // mBase; any reflection failure is printed and reported as false.
            Field mBase = baseContextField != null ? baseContextField : ContextWrapper.class.getDeclaredField("mBase");
            mBase.setAccessible(true);
            mBase.set(this, activity);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        Context baseContext = getBaseContext();
        if (baseContext != null) {
            // Records the base at bind time; a null base records nothing, and unbinding then falls
            // back to the current base.
            boundContexts.put(conn, baseContext);
        }
        return super.bindService(service, conn, flags);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Unbinds through the recorded context and forgets it; without a record, the current base
        // handles the call.
        Context baseContext = boundContexts.get(conn);
        if (baseContext != null) {
            baseContext.unbindService(conn);
            boundContexts.remove(conn);
        } else {
            super.unbindService(conn);
        }
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Context baseContext = getBaseContext();
        if (baseContext != null) {
            // Registrations record their base the same way as bindings, keyed by receiver.
            boundContexts.put(receiver, baseContext);
        }
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        Context baseContext = getBaseContext();
        if (baseContext != null) {
            boundContexts.put(receiver, baseContext);
        }
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Unregisters through the context that was the base at registration, falling back to the
        // current base when none was recorded.
        Context baseContext = boundContexts.get(receiver);
        if (baseContext != null) {
            baseContext.unregisterReceiver(receiver);
            boundContexts.remove(receiver);
        } else {
            super.unregisterReceiver(receiver);
        }
    }
}
