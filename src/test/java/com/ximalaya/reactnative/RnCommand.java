package com.ximalaya.reactnative;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.ximalaya.reactnative.services.instance.ReactInstanceHub;
import com.ximalaya.ting.android.mountains.MainApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's "--rn Module method json": calls a native module's @ReactMethod as the JS bridge
 * would, in a React instance of the app's pool, and prints the callbacks and events that come back.
 * json is the JS argument list (an array) or a single argument; callback ids for the method's
 * Callback and Promise parameters are added as JS adds them.
 */
public final class RnCommand {
    private RnCommand() {
    }

    public static void run(Application app, String module, String method, String json, PrintStream out) throws Exception {
        ReactContext context = appContext(module);
        if (context == null) {
            out.println("React Native is not started: the app starts it with the platform (MainApplication.initPlatform)");
            return;
        }
        FakeJs js = new FakeJs();
        CatalystInstance.addGlobalJSCallListener(js);
        CatalystInstance instance = context.getCatalystInstance();
        try {
            NativeModule target = instance.getNativeModule(module);
            if (target == null) {
                out.println("no module " + module + "; modules: " + instance.getNativeModuleNames());
                return;
            }
            List<Object> args = new ArrayList<>();
            Object parsed = json == null || json.trim().isEmpty() ? new JSONArray() : new org.json.JSONTokener(json).nextValue();
            if (parsed instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) parsed).length(); i++) {
                    args.add(plain(((JSONArray) parsed).get(i)));
                }
            } else if (!(parsed instanceof JSONObject && ((JSONObject) parsed).length() == 0 && jsArgCount(target, method) == 0)) {
                args.add(plain(parsed));
            }
            int callbackId = 1;
            for (Class<?> type : methodOf(target, method).getParameterTypes()) {
                if (type == Promise.class) {
                    args.add(callbackId++);
                    args.add(callbackId++);
                } else if (type == Callback.class) {
                    args.add(callbackId++);
                }
            }
            // the RN screen in front: its context is resumed on the top activity
            Activity top = MainApplication.getTopActivity();
            if (top != null) {
                context.onHostResume(top);
            }
            instance.callNativeMethod(module, method, JavaOnlyArray.from(args));
            long end = System.currentTimeMillis() + 5000;
            while (js.callbacks.isEmpty() && callbackId > 1 && System.currentTimeMillis() < end) {
                step(app);
            }
            // then the events that follow, until they stop for a second (15 s at most)
            end = System.currentTimeMillis() + 15000;
            long quiet = System.currentTimeMillis() + 1000;
            for (int seen = -1; System.currentTimeMillis() < Math.min(end, quiet); step(app)) {
                if (js.calls.size() != seen) {
                    seen = js.calls.size();
                    quiet = System.currentTimeMillis() + 1000;
                }
            }
            for (FakeJs.Call call : js.callbacks) {
                out.println("callback " + call.method + ": " + call.args);
            }
            for (FakeJs.Call call : js.calls) {
                out.println("event " + call.module + "." + call.method + ": " + call.args);
            }
        } finally {
            CatalystInstance.removeGlobalJSCallListener(js);
        }
    }

    /**
     * Plays the system for a moment: starts the services the app asks to start and runs the main
     * looper with its clock moving (FileDownloader hands its callbacks over in timed batches).
     */
    @SuppressWarnings("unchecked")
    public static void step(Application app) throws InterruptedException {
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            try {
                Robolectric.buildService((Class<? extends Service>) Class.forName(start.getComponent().getClassName()), start)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + start.getComponent(), e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        Thread.sleep(20);
    }

    /**
     * A React instance of the app's pool, taken as a screen of the bundle takes it, with the modules
     * of the packages the app started React Native with; null until the app has started it.
     */
    public static CatalystInstance appInstance(String bundle) {
        ReactContext context = appContext(bundle);
        return context == null ? null : context.getCatalystInstance();
    }

    /** The React context of such an instance; null until the app has started React Native. */
    public static ReactContext appContext(String bundle) {
        if (ReactNativeEnvironment.getApplication() == null) {
            return null;
        }
        return ReactInstanceHub.getInstance().acquireBundle(bundle).getReactInstanceManager().getCurrentReactContext();
    }

    private static Method methodOf(NativeModule module, String name) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + name);
    }

    private static int jsArgCount(NativeModule module, String name) {
        int count = 0;
        for (Class<?> type : methodOf(module, name).getParameterTypes()) {
            if (type != Promise.class && type != Callback.class) {
                count++;
            }
        }
        return count;
    }

    private static Object plain(Object value) throws Exception {
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            JSONObject object = (JSONObject) value;
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(plain(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value;
    }
}
