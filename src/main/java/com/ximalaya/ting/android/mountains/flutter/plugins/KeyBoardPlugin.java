/*
 * Reports soft-keyboard visibility and height to Flutter by watching layout changes of the
 * activity's decor view. Flutter subscribes on the "XMFlutter.XMKeyboardEvent" event channel,
 * whose onListen stores the sink weakly, and then calls "registerKeyBoardHeightListener" to add
 * this object as a global layout listener. Each layout pass measures the visible window frame and
 * pushes a map with visible, height and flutterViewHeight to that sink.
 * "unRegisterKeyBoardHeightListener" removes the listener from the decor view.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterNativeView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class KeyBoardPlugin extends XMMethodChannel.XMMethodCallHandler implements ViewTreeObserver.OnGlobalLayoutListener {
    private final EventChannel eventChannel;
    /**
     * Held weakly so the plugin does not keep the sink alive; before onListen runs, or once the
     * sink is collected, events are dropped.
     */
    private WeakReference<EventChannel.EventSink> eventSinkWeakReference;
    private View rootView;

    private final static String NAME = "XMKeyboardPlugin";

    public KeyBoardPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);

        eventChannel = new EventChannel(registrar.messenger(), "XMFlutter.XMKeyboardEvent");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink eventSink) {
                eventSinkWeakReference = new WeakReference<>(eventSink);
            }

            @Override
            public void onCancel(Object arguments) {

            }
        });

        registrar.addViewDestroyListener(new PluginRegistry.ViewDestroyListener() {
            @Override
            public boolean onViewDestroy(FlutterNativeView flutterNativeView) {
                return false;
            }
        });

    }

    @Override
    public void realMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Refreshed on every call, so register and unregister act on the current activity's decor
        // view; removal only matches if it is the same view the listener was added to.
        rootView = registrar.activity().getWindow().getDecorView();

        switch (methodCall.method) {
            case "registerKeyBoardHeightListener":
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
                result.success(null);
                break;

            case "unRegisterKeyBoardHeightListener":
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                result.success(null);
                break;
        }
    }

    @Override
    public void onGlobalLayout() {
        if (rootView == null){
            return;
        }
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootView.getRootView().getHeight();
        // Height of the screen area hidden below the visible frame. For example, a screen of 2000
        // with a visible bottom of 1200 gives 800.
        int heightDiff = screenHeight - r.bottom;
        // With a 2000 px screen the threshold is 666 after integer division, so 800 counts as a
        // shown keyboard while a small bottom gap stays under it.
        boolean visible = heightDiff > screenHeight / 3;

        if (eventSinkWeakReference != null && eventSinkWeakReference.get() != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("visible",visible);
            event.put("height",heightDiff);
            event.put("flutterViewHeight",registrar.view().getHeight());
            eventSinkWeakReference.get().success(event);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
