/*
 * Answers Flutter method calls for device data and screen wake control. realMethodCall first
 * requires a live activity from the registrar and replies with an error if there is none. It then
 * dispatches on the method name: getDeviceInfo builds a map of screen, device, app and status bar
 * values, while keepScreenOn and screenOff set or clear the window's keep-screen-on flag and reply
 * with null. Unknown names get notImplemented.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.graphics.Rect;
import android.view.WindowManager;

import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.utils.PixelUtils;
import com.ximalaya.ting.android.mountains.utils.DeviceUtil;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoPlugin extends XMMethodChannel.XMMethodCallHandler {

    public static final String NAME = "XMDeviceInfo";

    public DeviceInfoPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }

    @Override
    public void realMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every branch below reads or changes the activity's window, so this check comes before
        // the switch.
        if (registrar.activity() == null) {
            result.error("error", "registrar.activity() == null", null);
            return;
        }

        switch (call.method) {
            case "getDeviceInfo": {
                getDeviceInfo(result);
                break;
            }
            case "keepScreenOn": {
                registrar.activity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                result.success(null);
                break;
            }
            case "screenOff": {
                registrar.activity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                result.success(null);
                break;
            }
            default: {
                result.notImplemented();
            }
        }
    }


    private void getDeviceInfo(final MethodChannel.Result result) {
        // The map is built in a runnable queued on mLooperHandler, so the reply is sent later from
        // that handler's thread, not within realMethodCall.
        mLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                Rect outRect = new Rect();
                // Width and height come from the decor view's visible display frame in pixels,
                // which leaves out system decorations such as the status bar.
                registrar.activity().getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);

                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("screenWidth", outRect.width());
                resultMap.put("screenHeight", outRect.height());
                resultMap.put("pixelRatio", DeviceUtil.dpi());
                resultMap.put("brand", DeviceUtil.deviceBrand());
                resultMap.put("model", DeviceUtil.deviceModel());
                resultMap.put("osVersion", DeviceUtil.osVersion());
                resultMap.put("appVersion", DeviceUtil.versionName());
                // uuid and idfa carry the same device token, both read with the application
                // context.
                resultMap.put("uuid", DeviceUtil.getDeviceToken(registrar.activeContext().getApplicationContext()));
                resultMap.put("idfa", DeviceUtil.getDeviceToken(registrar.activeContext().getApplicationContext()));
                resultMap.put("deviceType", "android");
                resultMap.put("statusBarHeight", PixelUtils.getStatusBarHeight(registrar.activity()));
                result.success(resultMap);
            }
        });
    }

    @Override
    public String getName() {
        return NAME;
    }
}
