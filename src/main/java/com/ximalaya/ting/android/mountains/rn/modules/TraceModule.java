/*
 * Forwards analytics tracking calls from React Native JavaScript, under the module name
 * QFEventTracking, to TraceUtils. Each method copies an optional props map into a HashMap of
 * custom properties, reads a metaId and a page, module or service name from the params, passes
 * them to one TraceUtils method, and resolves the promise with an empty string.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.ting.android.mountains.utils.RNHelper;
import com.ximalaya.ting.android.mountains.utils.trace.TraceUtils;

import java.util.HashMap;

@ReactModule(name = TraceModule.NAME)
public class TraceModule extends ReactContextBaseJavaModule {

    public static final String NAME = "QFEventTracking";

    public TraceModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }


    @ReactMethod
    public void pageView(ReadableMap params, Promise promise) {
        // Stays null when params has no props key, so TraceUtils receives null rather than an
        // empty map.
        HashMap<String, Object> customProperty = null;
        if(params.hasKey("props")) {
            ReadableMap map = params.getMap("props");
            customProperty = map.toHashMap();
        }
        // metaId is read as an int and sent as text, so 12 becomes "12".
        TraceUtils.pageInit(String.valueOf(RNHelper.optIntFromRMap(params, "metaId")),
                RNHelper.optStringFromRMap(params, "currPage"), customProperty);
        // Resolves once TraceUtils returns, carrying no data.
        promise.resolve("");
    }

    @ReactMethod
    public void pageExit(ReadableMap params, Promise promise) {
        HashMap<String, Object> customProperty = null;
        if(params.hasKey("props")) {
            ReadableMap map = params.getMap("props");
            customProperty = map.toHashMap();
        }
        // Same inputs as pageView, reported as a page exit.
        TraceUtils.pageExit(String.valueOf(RNHelper.optIntFromRMap(params, "metaId")),
                RNHelper.optStringFromRMap(params, "currPage"), customProperty);
        promise.resolve("");
    }

    @ReactMethod
    public void click(ReadableMap params, Promise promise) {
        HashMap<String, Object> customProperty = null;
        if(params.hasKey("props")) {
            ReadableMap map = params.getMap("props");
            customProperty = map.toHashMap();
        }
        // Clicks name the module through currModule rather than a page.
        TraceUtils.click(String.valueOf(RNHelper.optIntFromRMap(params, "metaId")),
                RNHelper.optStringFromRMap(params, "currModule"), customProperty);
        promise.resolve("");
    }

    @ReactMethod
    public void event(ReadableMap params, Promise promise) {
        HashMap<String, Object> customProperty = null;
        if(params.hasKey("props")) {
            ReadableMap map = params.getMap("props");
            customProperty = map.toHashMap();
        }
        // Unlike the other methods, event reads metaId as a string and also passes serviceId; if
        // that read gives null, String.valueOf turns it into the text "null".
        TraceUtils.customEvent(String.valueOf(RNHelper.optStringFromRMap(params, "metaId")),
                RNHelper.optStringFromRMap(params, "serviceId"), customProperty);
        promise.resolve("");
    }

    @ReactMethod
    public void clickButton(ReadableMap params, Promise promise) {
        HashMap<String, Object> customProperty = null;
        if(params.hasKey("props")) {
            ReadableMap map = params.getMap("props");
            customProperty = map.toHashMap();
        }
        // Reads the same keys as click but reports through clickButton.
        TraceUtils.clickButton(String.valueOf(RNHelper.optIntFromRMap(params, "metaId")),
                RNHelper.optStringFromRMap(params, "currModule"), customProperty);
        promise.resolve("");
    }
}
