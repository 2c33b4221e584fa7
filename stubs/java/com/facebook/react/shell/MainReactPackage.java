/* Stand-in for React Native's Java host surface (its bridge is native and cannot load on the JVM). */
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.fresco.FrescoModule;
import com.facebook.react.modules.permissions.PermissionsModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.art.ARTGroupViewManager;
import com.facebook.react.views.art.ARTShapeViewManager;
import com.facebook.react.views.art.ARTTextViewManager;
import com.facebook.react.views.view.ReactViewManager;

import java.util.Arrays;
import java.util.List;

/** The stock modules and views; only those the app's code relies on stand in here. */
public class MainReactPackage implements ReactPackage {
    private final MainPackageConfig config;

    public MainReactPackage() {
        this(null);
    }

    public MainReactPackage(MainPackageConfig config) {
        this.config = config;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new PermissionsModule(reactContext),
                new FrescoModule(reactContext, config == null || config.useFrescoMemoryCache()));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(new ReactViewManager(), new ARTGroupViewManager(),
                new ARTShapeViewManager(), new ARTTextViewManager());
    }
}
