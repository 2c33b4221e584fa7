/*
 * Registers this library's native modules and view managers with React Native. Each module is
 * wrapped in a ModuleSpec whose Provider builds it only when get is called, so modules are created
 * on demand against the context passed to getNativeModules. Module metadata comes from the
 * companion XMReactPackage$$ReactModuleInfoProvider, and two recycler view managers are added as
 * UI components.
 */
package com.ximalaya.reactnative.modules;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.uimanager.ViewManager;
import com.ximalaya.reactnative.modules.viewmanagers.ReactRecyclerItemViewManager;
import com.ximalaya.reactnative.modules.viewmanagers.ReactRecyclerViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Provider;

public class XMReactPackage extends LazyReactPackage {

    @Override
    public List<ModuleSpec> getNativeModules(final ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so callers can read it but cannot add or remove
        // entries.
        return Arrays.asList(
                ModuleSpec.nativeModuleSpec(TipViewModule.class, new Provider() {
                    @Override
                    public Object get() {
                        return createTipViewModule();
                    }

                    // Each get call constructs a new module bound to the captured reactContext.
                    public NativeModule createTipViewModule() {
                        return new TipViewModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(StartPageModule.class, new Provider() {
                    @Override
                    public Object get() {
                        return createStartPageModule();
                    }

                    public NativeModule createStartPageModule() {
                        return new StartPageModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(StatisticsModule.class, new Provider() {
                    @Override
                    public Object get() {
                        return createStatisticsModule();
                    }

                    public NativeModule createStatisticsModule() {
                        return new StatisticsModule(reactContext);
                    }
                }),
                ModuleSpec.nativeModuleSpec(XMPermissionsModule.class, new Provider() {
                    @Override
                    public Object get() {
                        return createXMPermissionsModule();
                    }

                    public NativeModule createXMPermissionsModule() {
                        return new XMPermissionsModule(reactContext);
                    }
                })
        );
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // Finds XMReactPackage$$ReactModuleInfoProvider by class name, so renaming either class
        // breaks the lookup.
        return LazyReactPackage.getReactModuleInfoProviderViaReflection(this);
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // A new list is built on each call, with the item manager added before the list manager.
        List<ViewManager> viewManagers = new ArrayList<>();
        viewManagers.add(new ReactRecyclerItemViewManager());
        viewManagers.add(new ReactRecyclerViewManager());
        return viewManagers;
    }
}
