// Stand-in for the Flutter engine's io.flutter.view.FlutterView (v1 embedding): a plain view
// that draws nothing. It is a BinaryMessenger through its FlutterNativeView, sends the
// navigation and lifecycle messages the engine sends, and reports the first frame once a
// bundle runs.
package io.flutter.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.flutter.app.FlutterPluginRegistry;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;

import java.util.ArrayList;
import java.util.List;

public class FlutterView extends SurfaceView implements BinaryMessenger {

    public interface FirstFrameListener {
        void onFirstFrame();
    }

    private FlutterNativeView mNativeView;
    private final MethodChannel mNavigationChannel;
    private final BasicMessageChannel<String> mLifecycleChannel;
    private final List<FirstFrameListener> mFirstFrameListeners = new ArrayList<>();

    public FlutterView(Context context) {
        this(context, null);
    }

    public FlutterView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public FlutterView(Context context, AttributeSet attrs, FlutterNativeView nativeView) {
        super(context, attrs);
        Activity activity = getActivity(context);
        if (activity == null) {
            throw new IllegalArgumentException("Bad context");
        }
        mNativeView = nativeView == null ? new FlutterNativeView(activity.getApplicationContext()) : nativeView;
        // Flutter's FlutterView also opens key event, system, settings, localization, platform and
        // text input channels and sends user settings and locales; this stub opens only these two.
        mNavigationChannel = new MethodChannel(this, "flutter/navigation");
        mLifecycleChannel = new BasicMessageChannel<>(this, "flutter/lifecycle", StringCodec.INSTANCE);
        mNativeView.attachViewAndActivity(this, activity);
    }

    private static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public FlutterNativeView getFlutterNativeView() {
        return mNativeView;
    }

    public FlutterPluginRegistry getPluginRegistry() {
        return mNativeView.getPluginRegistry();
    }

    public void setInitialRoute(String route) {
        mNavigationChannel.invokeMethod("setInitialRoute", route);
    }

    public void pushRoute(String route) {
        mNavigationChannel.invokeMethod("pushRoute", route);
    }

    public void popRoute() {
        mNavigationChannel.invokeMethod("popRoute", null);
    }

    public void onStart() {
        mLifecycleChannel.send("AppLifecycleState.inactive");
    }

    public void onPause() {
        mLifecycleChannel.send("AppLifecycleState.inactive");
    }

    public void onPostResume() {
        mLifecycleChannel.send("AppLifecycleState.resumed");
    }

    public void onStop() {
        mLifecycleChannel.send("AppLifecycleState.paused");
    }

    public void addFirstFrameListener(FirstFrameListener listener) {
        mFirstFrameListeners.add(listener);
    }

    public void removeFirstFrameListener(FirstFrameListener listener) {
        mFirstFrameListeners.remove(listener);
    }

    /** Called once the bundle has drawn its first frame. */
    public void onFirstFrame() {
        for (FirstFrameListener listener : new ArrayList<>(mFirstFrameListeners)) {
            listener.onFirstFrame();
        }
    }

    /** Runs the bundle's entrypoint; its first frame is reported on the main thread. */
    public void runFromBundle(FlutterRunArguments args) {
        assertAttached();
        mNativeView.runFromBundle(args);
        // Flutter reports the first frame when the engine renders it; here it is posted right
        // after the run, with nothing drawn.
        post(this::onFirstFrame);
    }

    public void destroy() {
        if (!isAttached()) {
            return;
        }
        // In Flutter's v1 embedding the activity delegate asks these listeners, and it detaches
        // rather than destroys when one returns true; here the answer is ignored.
        mNativeView.getPluginRegistry().onViewDestroy(mNativeView);
        mNativeView.destroy();
        mNativeView = null;
    }

    private boolean isAttached() {
        return mNativeView != null && mNativeView.isAttached();
    }

    private void assertAttached() {
        if (!isAttached()) {
            throw new AssertionError("Platform view is not attached");
        }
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
        mNativeView.send(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (mNativeView != null) {
            mNativeView.setMessageHandler(channel, handler);
        }
    }
}
