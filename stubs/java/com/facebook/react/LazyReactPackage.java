/* Stand-in for React Native's Java host surface (its bridge is native and cannot load on the JVM). */
package com.facebook.react;

import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Modules are built through their providers; their JS names come from the module info provider. */
public abstract class LazyReactPackage implements ReactPackage {

    public static ReactModuleInfoProvider getReactModuleInfoProviderViaReflection(LazyReactPackage lazyReactPackage) {
        try {
            return (ReactModuleInfoProvider) Class.forName(lazyReactPackage.getClass().getCanonicalName() + "$$ReactModuleInfoProvider")
                    .getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return new ReactModuleInfoProvider() {
                @Override
                public Map getReactModuleInfos() {
                    return Collections.emptyMap();
                }
            };
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to instantiate ReactModuleInfoProvider for " + lazyReactPackage.getClass(), e);
        }
    }

    public abstract List<ModuleSpec> getNativeModules(ReactApplicationContext reactContext);

    public abstract ReactModuleInfoProvider getReactModuleInfoProvider();

    @Override
    public final List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        for (ModuleSpec holder : getNativeModules(reactContext)) {
            modules.add(holder.getProvider().get());
        }
        return modules;
    }
}
