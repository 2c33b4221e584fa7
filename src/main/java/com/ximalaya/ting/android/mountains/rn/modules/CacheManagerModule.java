/*
 * Lets JavaScript clear the app cache and read its size through CacheUtils, as the bridge module
 * "CacheManager". Both methods settle their promise on the calling thread.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.ting.android.mountains.utils.CacheUtils;

import java.io.IOException;

@ReactModule(name = CacheManagerModule.NAME)
public class CacheManagerModule extends ReactContextBaseJavaModule {
    public static final String NAME = "CacheManager";

    public CacheManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void clearCache(Promise promise) {
        try {
            CacheUtils.clearCache();
            // Resolves null, so JavaScript only learns that clearing finished.
            promise.resolve(null);
        } catch (IOException e) {
            // Only IOException is turned into a rejection here.
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getCacheSize(Promise promise) {
        try {
            // Whatever CacheUtils.getCacheSize returns is passed to JavaScript unchanged.
            promise.resolve(CacheUtils.getCacheSize());
        } catch (Exception e) {
            promise.reject(e);
        }
    }
}
