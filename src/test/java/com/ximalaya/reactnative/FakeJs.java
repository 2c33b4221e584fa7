/*
 * Records what native code sends to JS as Call entries in two thread-safe lists, one for JS module
 * calls and one for callback invocations. find and callback return the first matching entry.
 * waitUntil idles the main looper until a condition holds, failing after 15 seconds. A test
 * attaches an instance with addJSCallListener and reads the lists from its own thread.
 */
package com.ximalaya.reactnative;

import android.os.Looper;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReadableArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Plays the JS side of every React instance: records what native code sends to JS. */
public class FakeJs implements CatalystInstance.JSCallListener {

    public static class Call {
        public final CatalystInstance instance;
        public final String module;
        public final String method;
        public final ReadableArray args;

        Call(CatalystInstance instance, String module, String method, ReadableArray args) {
            this.instance = instance;
            this.module = module;
            this.method = method;
            this.args = args;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    public final List<Call> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public void onJSCall(CatalystInstance instance, String module, String method, ReadableArray args) {
        calls.add(new Call(instance, module, method, args));
    }

    @Override
    public void onInvokeCallback(CatalystInstance instance, int callbackId, ReadableArray args) {
        // A callback entry has no module, and its id is stored as a decimal string in method.
        callbacks.add(new Call(instance, null, String.valueOf(callbackId), args));
    }

    public Call find(String module, String method) {
        for (Call call : calls) {
            // Returns the first match, so a later call with the same module and method is never
            // returned.
            if (call.module.equals(module) && call.method.equals(method)) {
                return call;
            }
        }
        return null;
    }

    public Call callback(int id) {
        for (Call call : callbacks) {
            if (call.method.equals(String.valueOf(id))) {
                return call;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Idles before checking the deadline, so work posted by background threads runs on
            // every round, including the last.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a RuntimeException instead of being ignored.
                throw new RuntimeException(e);
            }
        }
    }
}
