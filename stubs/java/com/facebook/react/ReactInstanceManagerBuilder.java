/* Stand-in for React Native's Java host surface (its bridge is native and cannot load on the JVM). */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.uimanager.UIImplementationProvider;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
    private final List<ReactPackage> packages = new ArrayList<>();
    private Application application;
    private JSBundleLoader bundleLoader;
    private String jsBundleFile;
    private NativeModuleCallExceptionHandler exceptionHandler;
    private UIImplementationProvider uiImplementationProvider;
    private LifecycleState initialLifecycleState;
    private boolean useDeveloperSupport;
    private boolean lazyNativeModulesEnabled;

    ReactInstanceManagerBuilder() {
    }

    public ReactInstanceManagerBuilder setApplication(Application application) {
        this.application = application;
        return this;
    }

    public ReactInstanceManagerBuilder setJSBundleLoader(JSBundleLoader bundleLoader) {
        this.bundleLoader = bundleLoader;
        return this;
    }

    public ReactInstanceManagerBuilder setJSBundleFile(String jsBundleFile) {
        this.jsBundleFile = jsBundleFile;
        return this;
    }

    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
        packages.add(reactPackage);
        return this;
    }

    public ReactInstanceManagerBuilder addPackages(List<ReactPackage> reactPackages) {
        packages.addAll(reactPackages);
        return this;
    }

    public ReactInstanceManagerBuilder setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) {
        exceptionHandler = handler;
        return this;
    }

    public ReactInstanceManagerBuilder setUIImplementationProvider(UIImplementationProvider provider) {
        uiImplementationProvider = provider;
        return this;
    }

    public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState state) {
        initialLifecycleState = state;
        return this;
    }

    public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
        this.useDeveloperSupport = useDeveloperSupport;
        return this;
    }

    public ReactInstanceManagerBuilder setLazyNativeModulesEnabled(boolean lazyNativeModulesEnabled) {
        // Nothing reads this flag, so it has no effect here.
        this.lazyNativeModulesEnabled = lazyNativeModulesEnabled;
        return this;
    }

    public ReactInstanceManager build() {
        if (application == null) {
            throw new IllegalStateException("Application property has not been set with this builder");
        }
        if (initialLifecycleState == null) {
            throw new IllegalStateException("Initial lifecycle state was not set");
        }
        if (bundleLoader == null && jsBundleFile != null) {
            bundleLoader = JSBundleLoader.createFileLoader(jsBundleFile);
        }
        if (!useDeveloperSupport && bundleLoader == null) {
            throw new IllegalStateException("JS Bundle File or Asset URL has to be provided when dev support is disabled");
        }
        return new ReactInstanceManager(application, bundleLoader, packages, exceptionHandler,
                uiImplementationProvider == null ? new UIImplementationProvider() : uiImplementationProvider,
                initialLifecycleState, useDeveloperSupport);
    }
}
