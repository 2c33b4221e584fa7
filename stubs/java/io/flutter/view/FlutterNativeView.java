// Stand-in for the Flutter engine's io.flutter.view.FlutterNativeView (v1 embedding). It is the
// BinaryMessenger of its view: channels dispatch in process. No Dart runs; whoever plays the Dart
// side (the start, tests) calls handleMessageFromDart and receives the platform's messages
// through setDartSide (messages sent before that wait in a queue).
package io.flutter.view;

import android.app.Activity;
import android.content.Context;

import io.flutter.app.FlutterPluginRegistry;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class FlutterNativeView implements BinaryMessenger {

    private final FlutterPluginRegistry mPluginRegistry;
    private final FlutterJNI mFlutterJNI = new FlutterJNI();
    private final Map<String, BinaryMessageHandler> mMessageHandlers = new HashMap<>();
    private final List<Object[]> mPendingToDart = new ArrayList<>();
    private FlutterView mFlutterView;
    private DartSide mDartSide;
    private boolean applicationIsRunning;
    private String bundlePath;

    public FlutterNativeView(Context context) {
        mPluginRegistry = new FlutterPluginRegistry(this, context);
        mFlutterJNI.attachToNative(false);
    }

    /** The receiver of the platform's messages, played by the start and the tests. */
    public interface DartSide {
        void onPlatformMessage(String channel, Object message, BinaryReply reply);
    }

    public void attachViewAndActivity(FlutterView flutterView, Activity activity) {
        mFlutterView = flutterView;
        mPluginRegistry.attach(flutterView, activity);
    }

    public void detachFromFlutterView() {
        mPluginRegistry.detach();
        mFlutterView = null;
    }

    public void destroy() {
        mPluginRegistry.destroy();
        mFlutterView = null;
        mFlutterJNI.detachFromNativeAndReleaseResources();
        applicationIsRunning = false;
        mMessageHandlers.clear();
    }

    public FlutterPluginRegistry getPluginRegistry() {
        return mPluginRegistry;
    }

    public FlutterJNI getFlutterJNI() {
        return mFlutterJNI;
    }

    public boolean isAttached() {
        return mFlutterJNI.isAttached();
    }

    public boolean isApplicationRunning() {
        return applicationIsRunning;
    }

    public void runFromBundle(FlutterRunArguments args) {
        if (args.entrypoint == null) {
            throw new AssertionError("An entrypoint must be specified");
        }
        if (applicationIsRunning) {
            throw new AssertionError("This Flutter engine instance is already running an application");
        }
        applicationIsRunning = true;
        bundlePath = args.bundlePath;
    }

    /** The bundle of the application last run, for whoever plays the Dart side. */
    public String getBundlePath() {
        return bundlePath;
    }

    @Override
    public void send(String channel, Object message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        if (!isAttached()) {
            return;
        }
        if (mDartSide == null) {
            mPendingToDart.add(new Object[]{channel, message, callback});
            return;
        }
        mDartSide.onPlatformMessage(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            mMessageHandlers.remove(channel);
        } else {
            mMessageHandlers.put(channel, handler);
        }
    }

    /** The Dart side sends a message on channel; a channel without handler answers null. */
    public void handleMessageFromDart(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = mMessageHandlers.get(channel);
        // as the engine does, a message is answered once: a second answer is the handler's fault
        AtomicBoolean done = new AtomicBoolean();
        BinaryReply safeReply = r -> {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            if (reply != null) {
                reply.reply(r);
            }
        };
        if (handler == null) {
            safeReply.reply(null);
            return;
        }
        handler.onMessage(message, safeReply);
    }

    /** The channels that have a platform handler. */
    public Set<String> getChannels() {
        return new TreeSet<>(mMessageHandlers.keySet());
    }

    /** Sets who plays the Dart side and hands it the messages that waited for it. */
    public void setDartSide(DartSide dartSide) {
        mDartSide = dartSide;
        if (dartSide != null) {
            List<Object[]> pending = new ArrayList<>(mPendingToDart);
            mPendingToDart.clear();
            for (Object[] m : pending) {
                dartSide.onPlatformMessage((String) m[0], m[1], (BinaryReply) m[2]);
            }
        }
    }

    FlutterView getFlutterView() {
        return mFlutterView;
    }
}
