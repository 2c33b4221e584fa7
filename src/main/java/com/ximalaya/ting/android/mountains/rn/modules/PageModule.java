/*
 * Replaces any existing module named Page with one that adds screenshots, full-screen toggling and
 * URI navigation on top of StartPageModule. It finds the current React view through
 * ReactViewRegistry by this module's context, and maps that view to its ReactFragment through
 * ReactFragmentMapper. When no fragment is found, start falls back to the parent module, and
 * fullScreen falls back to the debug activity or resolves false. getConstants exposes the Android
 * activity result codes as OK and CANCEL.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.qunfeng.R;
import com.ximalaya.reactnative.modules.StartPageModule;
import com.ximalaya.reactnative.widgets.XMReactView;
import com.ximalaya.reactnative.widgets.ReactViewRegistry;
import com.ximalaya.ting.android.mountains.pages.rn.IScreenHandle;
import com.ximalaya.ting.android.mountains.pages.rn.ReactFragment;
import com.ximalaya.ting.android.mountains.pages.rn.debug.RNTestActivity;
import com.ximalaya.ting.android.mountains.pages.rn.utils.ReactFragmentMapper;
import com.ximalaya.ting.android.mountains.utils.MediaUtils;
import com.ximalaya.ting.android.mountains.utils.PixelUtils;
import com.ximalaya.ting.android.mountains.utils.RNHelper;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Page operations exposed to ReactNative.
 */
@ReactModule(canOverrideExistingModule = true, name = PageModule.NAME)
public class PageModule extends StartPageModule {
    public static final String NAME = "Page";

    /**
     * Bound to the main looper so that fullScreen runs its window changes on the main thread.
     */
    private Handler mHandler;

    public PageModule(ReactApplicationContext context) {
        super(context);
        mHandler = new Handler(context.getMainLooper());
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Scripts read these as OK, which is RESULT_OK (-1), and CANCEL, which is RESULT_CANCELED
        // (0).
        Map<String, Object> constants = new HashMap<>();
        constants.put("OK", Activity.RESULT_OK);
        constants.put("CANCEL", Activity.RESULT_CANCELED);
        return constants;
    }

    @ReactMethod
    public void screenshot(ReadableMap params, final Promise promise) {
        double x = RNHelper.optDoubleFromRMap(params, "x");
        double y = RNHelper.optDoubleFromRMap(params, "y");
        double width = RNHelper.optDoubleFromRMap(params, "width");
        double height = RNHelper.optDoubleFromRMap(params, "height");
        // Rejects negative x or y and non-positive width or height. There is no upper bound, so
        // values above 1 reach past the view's size.
        if (x < 0 || y < 0 || width <= 0 || height <= 0) {
            promise.reject(Boolean.FALSE.toString(), getReactApplicationContext().getString(R.string.promise_reject_params_error));
            return;
        }
        //先从reactview获取，没有再从IScreenHandle接口获取rootview
        View view = ReactViewRegistry.getInstance().findByContext(getReactApplicationContext());
        if (view == null) {
            Activity activity = getCurrentActivity();
            if (activity != null && activity instanceof IScreenHandle) {
                view = ((IScreenHandle) activity).getRootView();
            }
        }

        int xPx = 0, yPx = 0, widthPx = 0, heightPx = 0;
        // The inputs act as fractions of the view size. For a 1080x1920 view with x 0.1, y 0.25,
        // width 0.5 and height 0.5, the rectangle is 108, 480, 540 and 960. If no view is found,
        // all four values stay 0 and view is passed as null.
        if (view != null) {
            double vw = view.getWidth();
            double vh = view.getHeight();
            xPx = (int) (x * vw);
            yPx = (int) (y * vh);
            widthPx = (int) (view.getWidth() * width);
            heightPx = (int) (view.getHeight() * height);
        }
        // The millisecond timestamp gives each call its own file name, unless two calls land in
        // the same millisecond.
        String fileName = "screenshot-" + System.currentTimeMillis() + ".png";

        String rect = MediaUtils.screenshot(getCurrentActivity(), view, fileName, xPx, yPx, widthPx, heightPx);
        // Resolves with whatever string MediaUtils.screenshot returns.
        promise.resolve(rect);
    }

    @Override
    @ReactMethod
    public void start(String value, Promise promise) {
        // With a fragment, the value is parsed as a URI and opened with an ACTION_VIEW intent from
        // that fragment. The promise resolves with "0", or rejects with the exception if starting
        // fails. Without a fragment, the parent module handles the call.
        ReactFragment fragment = ReactFragmentMapper.getInstance().getFragment(getReactView());
        if (fragment != null) {
            try {
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
                promise.resolve("0");
            } catch (Exception e) {
                e.printStackTrace();
                promise.reject(e);
            }
        } else {
            super.start(value, promise);
        }
    }

    @Override
    @ReactMethod
    public void startForResult(String value, Promise promise) {
        super.startForResult(value, promise);
    }

    @ReactMethod
    public void fullScreen(final boolean fullScreen, final Promise promise) {
        // The promise resolves true only when the window allows a status bar color change and
        // either a ReactFragment or the RNTestActivity debug activity applies the setting. In
        // every other case it resolves false and nothing changes.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity != null && PixelUtils.canChangeStatusBarColor(activity.getWindow())) {
                    ReactFragment fragment = ReactFragmentMapper.getInstance().getFragment(getReactView());
                    if (fragment != null) {
                        fragment.setFullScreen(fullScreen);
                        promise.resolve(true);
                    } else if (activity instanceof RNTestActivity) {
                        ((RNTestActivity) activity).setFullScreen(fullScreen);
                        promise.resolve(true);
                    } else {
                        promise.resolve(false);
                    }
                } else {
                    promise.resolve(false);
                }
            }
        });
    }

    /**
     * The lookup is keyed by this module's React context, so it returns the view tied to the React
     * instance this module belongs to.
     */
    private XMReactView getReactView() {
        return ReactViewRegistry.getInstance().findByContext(getReactApplicationContext());
    }

    @Override
    @ReactMethod
    public void finish(int resultCode, String params) {
        super.finish(resultCode, params);
    }
}
