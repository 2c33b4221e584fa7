/*
 * Tells JavaScript which environment the app is running against, as the bridge module "Env". The
 * value comes from Environment.getEnvString.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.ting.android.mountains.common.Environment;

@ReactModule(name = EnvModule.NAME)
public class EnvModule extends ReactContextBaseJavaModule {

    public static final String NAME = "Env";

    public EnvModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void getEnv(Promise promise) {
        String envString = Environment.getEnvString();
        WritableMap map = Arguments.createMap();
        // The string is wrapped in a map under the key "envType" instead of being resolved bare.
        map.putString("envType", envString);
        promise.resolve(map);
    }
}
