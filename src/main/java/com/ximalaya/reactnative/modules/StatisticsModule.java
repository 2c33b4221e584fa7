/*
 * Lets JS report analytics events and signal that the app has started running. Both are routed to
 * the XMReactView registered for this module's React context. Before events reach
 * StatisticsManager, they are tagged with the name and version of the bundle that view has loaded.
 */
package com.ximalaya.reactnative.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.services.statistics.StatisticsManager;
import com.ximalaya.reactnative.widgets.XMReactView;
import com.ximalaya.reactnative.widgets.ReactViewRegistry;

import java.util.HashMap;

@ReactModule(name = StatisticsModule.NAME)
public class StatisticsModule extends ReactContextBaseJavaModule {

    protected static final String NAME = "Statistics";

    public StatisticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Calls onApplicationRunning on the view bound to this context; nothing happens when none is
     * registered.
     */
    @ReactMethod
    public void runApplication() {
        XMReactView reactView = getReactView();
        if (reactView != null) {
            reactView.onApplicationRunning();
        }
    }

    @ReactMethod
    public void onEvent(String eventName, ReadableMap map) {
        XMReactView reactView = getReactView();
        if (reactView != null) {
            Bundle2 bundle = reactView.getLoadedBundle();
            if (bundle != null) {
                // A null map from JS becomes an empty parameter set. bundle and version are then
                // written over any keys of the same name sent by JS, so {page: "home"} gains
                // bundle and version entries alongside page.
                HashMap<String, Object> params = map != null ? map.toHashMap() : new HashMap();
                params.put("bundle", bundle.getBundleName());
                params.put("version", bundle.getVersion());
                StatisticsManager.getInstance().onEvent(eventName, params);
            }
        }
    }

    /**
     * Looked up on every call, so a view registered after this module was created is still found.
     */
    private XMReactView getReactView() {
        return ReactViewRegistry.getInstance().findByContext(getReactApplicationContext());
    }
}
