/*
 * Lets JS show a loading indicator, hide it once content is ready, or show an error code on the
 * XMReactView bound to this module's React context. Each call posts to the main thread and looks
 * up the view there, doing nothing if none is registered.
 */
package com.ximalaya.reactnative.modules;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.reactnative.widgets.XMReactView;
import com.ximalaya.reactnative.widgets.ReactViewRegistry;

@ReactModule(name = TipViewModule.NAME)
public class TipViewModule extends ReactContextBaseJavaModule {

    protected static final String NAME = "TipView";

    /**
     * React methods arrive on the native modules thread, while view changes must happen on the
     * main looper this Handler targets.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public TipViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void showLoading() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The lookup happens when the task runs rather than when JS called, so a view
                // unregistered in between is skipped.
                XMReactView reactView = getReactView();
                if (reactView != null) {
                    reactView.showLoading();
                }
            }
        });
    }

    @ReactMethod
    public void hideLoading() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                XMReactView reactView = getReactView();
                if (reactView != null) {
                    // Hiding the indicator is signalled to the view as its content being ready.
                    reactView.onContentReady();
                }
            }
        });
    }

    @ReactMethod
    public void showError(final String errorCode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                XMReactView reactView = getReactView();
                if (reactView != null) {
                    reactView.onLoadError(errorCode);
                }
            }
        });
    }

    private XMReactView getReactView() {
        return ReactViewRegistry.getInstance().findByContext(getReactApplicationContext());
    }
}
