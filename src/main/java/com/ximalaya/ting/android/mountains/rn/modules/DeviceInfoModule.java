/*
 * Collects screen, hardware, OS, app version and device token values from DeviceUtil into a single
 * map and resolves it to JavaScript, as the bridge module "RNDeviceInfo". Each call reads the
 * values again; nothing is kept between calls.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.ting.android.mountains.utils.DeviceUtil;

@ReactModule(name = DeviceInfoModule.NAME)
public class DeviceInfoModule extends ReactContextBaseJavaModule {

    public static final String NAME = "RNDeviceInfo";
    private static final String TAG = "DeviceInfoModule";


    public DeviceInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void getDeviceInfo(Promise promise) {
        WritableMap map = Arguments.createMap();
        // Screen sizes are sent as integers, as DeviceUtil returns them.
        map.putInt("screenWidth", DeviceUtil.screenWidth());
        map.putInt("screenHeight", DeviceUtil.screenHeight());
        // pixelRatio is sent as the string from DeviceUtil.dpi, not as a number, so JavaScript
        // code has to parse it.
        map.putString("pixelRatio", DeviceUtil.dpi());
        map.putString("brand", DeviceUtil.deviceBrand());
        map.putString("model", DeviceUtil.deviceModel());
        map.putString("osVersion", DeviceUtil.osVersion());
        map.putString("appVersion", DeviceUtil.versionName());
        // uuid and idfa both receive the result of getDeviceToken called with the application
        // context.
        map.putString("uuid", DeviceUtil.getDeviceToken(getReactApplicationContext().getApplicationContext()));
        map.putString("idfa", DeviceUtil.getDeviceToken(getReactApplicationContext().getApplicationContext()));
        // deviceType is fixed to "android", so shared JavaScript code can branch on platform.
        map.putString("deviceType", "android");
        promise.resolve(map);
    }
}
