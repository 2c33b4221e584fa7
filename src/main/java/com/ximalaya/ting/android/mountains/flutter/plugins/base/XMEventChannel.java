/*
 * Broadcasts events from native code to Flutter over a named event channel. Each instance is both
 * the channel's stream handler and an EventSink. onListen records the sink Flutter hands over in
 * the static cacheEvents map, under the channel name and this instance's context. success, error
 * and endOfStream send to every sink recorded under that name, switching to the main thread first
 * when they are called off it. onCancel and the activity-destroyed callback remove sinks, and an
 * optional StreamHandler set through setStreamHandler is told of each listen and cancel.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.flutter.XmFlutterActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCodec;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.HashMap;
import java.util.Map;

//eventChannel对象，通过registry传递过去的静态方法唯一，但是对flutter界面来说是可见的，因此在flutter的生命周期并不是受native的生命周期控制的，
// 所以会产生一些内存泄漏，这里需要处理
public class XMEventChannel implements Application.ActivityLifecycleCallbacks, EventChannel.EventSink, EventChannel
        .StreamHandler {

    private final BinaryMessenger messenger;
    private StreamHandler handler;
    private final EventChannel eventChannel;
    /**
     * Most recent sink from onListen, passed on to the inner handler; sending to Flutter goes
     * through cacheEvents instead.
     */
    private EventSink eventSink;
    /**
     * Key under which this instance's sink is cached; onActivityDestroyed can remove the sink only
     * when this context is the destroyed activity itself.
     */
    private Context context;
    /**
     * Maps a channel name to a map of context to sink. Because it is static, instances that share
     * a name share one inner map: with two instances named alike that are listening under contexts
     * A and B, a success on either one reaches both sinks. A later onListen under the same context
     * replaces that context's sink.
     */
    private static Map<String, Map<Context, EventSink>> cacheEvents = new HashMap<>();
    /**
     * Bound to the main looper, so sends made from other threads are replayed there.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private String name;
    /**
     * Static, so only the first instance constructed is added as a lifecycle callback. Only that
     * instance's onActivityDestroyed runs, and it prunes sinks under every name.
     */
    private static boolean isRegisterLifecycle = false;

    /**
     * Creates the EventChannel and installs this instance as its stream handler, so Flutter's
     * listen and cancel requests arrive in onListen and onCancel.
     */
    public XMEventChannel(Context context, BinaryMessenger messenger, String name, MethodCodec methodCodec) {
        this.context = context;
        this.messenger = messenger;
        this.name = name;
        this.eventChannel = new EventChannel(messenger, name, methodCodec);
        this.eventChannel.setStreamHandler(this);
        if (!isRegisterLifecycle) {
            MainApplication.getInstance().addActivityLifeCycleCallback(this); //保证只register一次
            isRegisterLifecycle = true;
        }
    }

    public XMEventChannel(Context context, BinaryMessenger messenger, String name) {
        this(context, messenger, name, StandardMethodCodec.INSTANCE);
    }

    /**
     * Takes effect only for later listen and cancel calls; a handler set after onListen never
     * receives that sink.
     */
    public void setStreamHandler(StreamHandler handler) {
        this.handler = handler;
    }

    public void onListen(Object arguments, EventSink eventSink) {
        this.eventSink = eventSink;
        // Creates the inner map for this name on the first listen.
        if (cacheEvents.get(name) == null) {
            HashMap<Context, EventSink> map = new HashMap<>();
            cacheEvents.put(name, map);
        }
        cacheEvents.get(name).put(context, eventSink);
        if (this.handler != null) {
            this.handler.onListen(arguments, this.eventSink);
        }

    }

    public void onCancel(Object arguments) {
        // Removes only this context's sink; sinks cached by other instances with the same name
        // keep receiving.
        Map<Context, EventSink> events = cacheEvents.get(name);
        if (events != null) {
            events.remove(context);
        }
        if (this.handler != null) {
            this.handler.onCancel(arguments);
        }

    }

    //flutter主线程和native主线程并不是一致的
    @Override
    public void success(final Object event) {
        // Off the main thread the send is posted to mainHandler; on the main thread the sinks are
        // called at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    realSuccess(event);
                }
            });
        } else {
            realSuccess(event);
        }
    }

    /**
     * Does nothing when no sink was ever cached under this name. Each sink is called inside its
     * own try, so one failing sink does not stop delivery to the rest.
     */
    private void realSuccess(Object event) {
        Map<Context, EventSink> events = cacheEvents.get(name);
        if (events == null) {
            return;
        }
        for (Map.Entry<Context, EventSink> eventSinkEntry : events.entrySet()) {
            try {
                EventSink eventSink = eventSinkEntry.getValue();
                if (eventSink != null) {
                    eventSink.success(event);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void error(final String code, final String message, final Object details) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    realError(code, message, details);
                }
            });
        } else {
            realError(code, message, details);
        }
    }

    /**
     * Same fan-out as realSuccess, passing the code, message and details to each cached sink.
     */
    private void realError(String code, String message, Object details) {
        Map<Context, EventSink> events = cacheEvents.get(name);
        if (events == null) {
            return;
        }
        for (Map.Entry<Context, EventSink> eventSinkEntry : events.entrySet()) {
            try {
                EventSink eventSink = eventSinkEntry.getValue();
                if (eventSink != null) {
                    eventSink.error(code, message, details);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void endOfStream() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    realEndOfStream();
                }
            });
        } else {
            realEndOfStream();
        }
    }

    /**
     * Same fan-out as realSuccess, telling each cached sink that the stream has ended.
     */
    private void realEndOfStream() {
        Map<Context, EventSink> events = cacheEvents.get(name);
        if (events == null) {
            return;
        }
        for (Map.Entry<Context, EventSink> eventSinkEntry : events.entrySet()) {
            try {
                EventSink eventSink = eventSinkEntry.getValue();
                if (eventSink != null) {
                    eventSink.endOfStream();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removes the destroyed activity's sink from the map of every channel name. This matches
        // only entries cached with that activity as their context; other activity types are
        // ignored.
        if (activity instanceof XmFlutterActivity) {
            try {
                for (Map<Context, EventSink> events : cacheEvents.values()) {
                    if (events != null) {
                        events.remove(activity);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
