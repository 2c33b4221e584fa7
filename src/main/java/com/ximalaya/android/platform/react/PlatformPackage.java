/*
 * Registers the platform's native React Native modules as a lazy package. Each module is listed
 * with a Provider that builds it from the ReactApplicationContext only when the bridge first asks
 * for it. Module metadata comes from the companion PlatformPackage$$ReactModuleInfoProvider class
 * instead of from building the modules, and the package adds no view managers.
 */
package com.ximalaya.android.platform.react;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.uimanager.ViewManager;
import com.ximalaya.android.platform.react.opensdk.XmAuthorizeModule;
import com.ximalaya.android.platform.react.opensdk.XmPlayerModule;
import com.ximalaya.android.platform.react.opensdk.XmServiceModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Provider;

public class PlatformPackage extends LazyReactPackage {

    @Override
    public List<ModuleSpec> getNativeModules(ReactApplicationContext reactContext) {
        // The five classes listed here must match the five keys in
        // PlatformPackage$$ReactModuleInfoProvider; a class listed in only one of the two places
        // has no matching entry in the other.
        return Arrays.asList(
                ModuleSpec.nativeModuleSpec(HttpModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        // The anonymous Provider captures reactContext, which is effectively
                        // final, so each module is built with the context that was passed to
                        // getNativeModules.
                        return new HttpModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(XmAuthorizeModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new XmAuthorizeModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(XmPlayerModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new XmPlayerModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(XmServiceModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new XmServiceModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(XmDownloadModule.class, new Provider<NativeModule>() {
                    @Override
                    public NativeModule get() {
                        return new XmDownloadModule(reactContext);
                    }
                }));
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // LazyReactPackage finds the provider by reflection, using this package's class name with
        // "$$ReactModuleInfoProvider" appended, so renaming or moving either class breaks the link
        // between them.
        return LazyReactPackage.getReactModuleInfoProviderViaReflection(this);
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package contributes native modules only and supplies no custom views.
        return Collections.emptyList();
    }
}
