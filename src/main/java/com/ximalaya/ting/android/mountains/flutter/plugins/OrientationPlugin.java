/*
 * Handles the XMOrientation channel: setOrientation hands the integer argument straight to the
 * registrar's activity as its requested orientation and answers null, while getOrientation answers
 * with the activity's current requested orientation; the switch leaves other method names
 * unanswered.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * 设置屏幕展示方向
 */
public class OrientationPlugin extends XMMethodChannel.XMMethodCallHandler {

    public static final String NAME = "XMOrientation";

    public OrientationPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }

    @Override
    public void realMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "setOrientation":
                // The argument is unboxed to int, so a missing "orientation" entry throws here
                // instead of reaching the activity.
                setOrientation(result, (int) call.argument("orientation"));
                break;
            case "getOrientation":
                getOrientation(result);
                break;
        }
    }

    /**
     * 设置屏幕展示方向
     * @param result 回调结果
     * @param orientation {@link android.content.pm.ActivityInfo}
     */
    private void setOrientation(MethodChannel.Result result, int orientation) {
        // The value is not range-checked here; it is passed as an ActivityInfo screen orientation
        // constant and applied by the activity.
        registrar.activity().setRequestedOrientation(orientation);
        result.success(null);
    }

    /**
     * 获取屏幕展示方向
     * @param result 回调结果
     */
    private void getOrientation(MethodChannel.Result result) {
        result.success(registrar.activity().getRequestedOrientation());
    }

    @Override
    public String getName() {
        return NAME;
    }
}
