/* Stand-in for React Native's Java host surface (its bridge is native and cannot load on the JVM). */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Provider;

/**
 * Builds the React context in process, on the calling thread: the packages' modules go into a
 * pure-Java CatalystInstance, the bundle loader "loads" the JS, and root views are attached to the
 * UIManager and asked to run their app (a call towards JS).
 */
public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application application;
    private final JSBundleLoader bundleLoader;
    private final List<ReactPackage> packages;
    private final NativeModuleCallExceptionHandler exceptionHandler;
    private final UIImplementationProvider uiImplementationProvider;
    private final List<ReactRootView> attachedRootViews = new ArrayList<>();
    private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
    private final DevSupportManager devSupportManager;
    private LifecycleState lifecycleState;
    private volatile ReactContext currentReactContext;
    private boolean hasStartedCreatingInitialContext;
    /**
     * React Native keeps the activity by a strong reference. As a weak one here, a collected
     * activity reads as null, so getCurrentActivity returns null and onHostDestroy(activity) no
     * longer matches it.
     */
    private WeakReference<Activity> currentActivity;
    private DefaultHardwareBackBtnHandler defaultBackButtonImpl;

    private final DefaultHardwareBackBtnHandler backBtnHandler = new DefaultHardwareBackBtnHandler() {
        @Override
        public void invokeDefaultOnBackPressed() {
            if (defaultBackButtonImpl != null) {
                defaultBackButtonImpl.invokeDefaultOnBackPressed();
            }
        }
    };

    ReactInstanceManager(Application application, JSBundleLoader bundleLoader, List<ReactPackage> packages,
                         NativeModuleCallExceptionHandler exceptionHandler, UIImplementationProvider uiImplementationProvider,
                         LifecycleState initialLifecycleState, boolean useDeveloperSupport) {
        this.application = application;
        this.bundleLoader = bundleLoader;
        this.packages = new ArrayList<>(packages);
        this.exceptionHandler = exceptionHandler;
        this.uiImplementationProvider = uiImplementationProvider;
        this.lifecycleState = initialLifecycleState;
        this.devSupportManager = new DevSupportManager(this, useDeveloperSupport);
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public DevSupportManager getDevSupportManager() {
        return devSupportManager;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.remove(listener);
    }

    public boolean hasStartedCreatingInitialContext() {
        return hasStartedCreatingInitialContext;
    }

    public void createReactContextInBackground() {
        if (hasStartedCreatingInitialContext) {
            throw new IllegalStateException("createReactContextInBackground should only be called when creating the react "
                    + "application for the first time. When reloading JS, use recreateReactContextInBackground");
        }
        hasStartedCreatingInitialContext = true;
        // The whole context is built before this returns. React Native builds it on a separate
        // thread and notifies the listeners later on the UI thread.
        recreateReactContextInBackground();
    }

    public synchronized void recreateReactContextInBackground() {
        if (currentReactContext != null) {
            tearDownReactContext(currentReactContext);
        }
        ReactApplicationContext reactContext = new ReactApplicationContext(application);
        CatalystInstance instance = new CatalystInstance(exceptionHandler);
        reactContext.initializeWithInstance(instance);
        reactContext.setNativeModuleCallExceptionHandler(exceptionHandler);

        List<ViewManager> viewManagers = new ArrayList<>();
        // Only these two core modules are registered here. React Native's core package also adds
        // modules such as timing and exception handling, which JS cannot reach in this stub.
        instance.registerModule(new DeviceEventManagerModule(reactContext, backBtnHandler));
        for (ReactPackage reactPackage : packages) {
            registerModules(instance, reactPackage, reactContext);
            viewManagers.addAll(reactPackage.createViewManagers(reactContext));
        }
        instance.registerModule(new UIManagerModule(reactContext, viewManagers, uiImplementationProvider, -1));

        // A null loader means no JS runs at all. With developer support, React Native would fetch
        // the bundle from the packager instead.
        if (bundleLoader != null) {
            try {
                bundleLoader.loadScript(instance);
            } catch (RuntimeException e) {
                instance.handleException(e);
            }
        }
        currentReactContext = reactContext;
        Activity activity = currentActivity == null ? null : currentActivity.get();
        if (lifecycleState == LifecycleState.RESUMED && activity != null) {
            reactContext.onHostResume(activity);
        }
        for (ReactRootView rootView : new ArrayList<>(attachedRootViews)) {
            attachRootViewToInstance(rootView, reactContext);
        }
        for (ReactInstanceEventListener listener : listeners) {
            listener.onReactContextInitialized(reactContext);
        }
    }

    private static void registerModules(CatalystInstance instance, ReactPackage reactPackage, ReactApplicationContext reactContext) {
        if (reactPackage instanceof LazyReactPackage) {
            LazyReactPackage lazyPackage = (LazyReactPackage) reactPackage;
            Map<Class, ReactModuleInfo> infos = lazyPackage.getReactModuleInfoProvider().getReactModuleInfos();
            for (ModuleSpec spec : lazyPackage.getNativeModules(reactContext)) {
                ReactModuleInfo info = infos.get(spec.getType());
                if (info == null) {
                    NativeModule module = spec.getProvider().get();
                    instance.registerModule(module);
                } else {
                    instance.registerModule(info.name(), spec.getType(), spec.getProvider(), info.canOverrideExistingModule());
                }
            }
        } else {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                instance.registerModule(module);
            }
        }
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void attachRootView(ReactRootView rootView) {
        attachedRootViews.add(rootView);
        rootView.removeAllViews();
        rootView.setId(android.view.View.NO_ID);
        if (currentReactContext != null) {
            attachRootViewToInstance(rootView, currentReactContext);
        }
    }

    public void detachRootView(ReactRootView rootView) {
        if (attachedRootViews.remove(rootView) && currentReactContext != null
                && currentReactContext.hasActiveCatalystInstance()) {
            currentReactContext.getJSModule(AppRegistry.class).unmountApplicationComponentAtRootTag(rootView.getId());
            currentReactContext.getNativeModule(UIManagerModule.class).removeRootView(rootView.getId());
        }
    }

    private void attachRootViewToInstance(ReactRootView rootView, ReactContext reactContext) {
        UIManagerModule uiManager = reactContext.getNativeModule(UIManagerModule.class);
        int rootTag = uiManager.addRootView(rootView);
        WritableMap appParams = Arguments.createMap();
        appParams.putDouble("rootTag", rootTag);
        Bundle appProperties = rootView.getAppProperties();
        if (appProperties != null) {
            appParams.putMap("initialProps", Arguments.fromBundle(appProperties));
        }
        reactContext.getJSModule(AppRegistry.class).runApplication(rootView.getJSModuleName(), appParams);
        rootView.onAttachedToReactInstance();
    }

    public void onBackPressed() {
        ReactContext reactContext = currentReactContext;
        if (reactContext == null) {
            backBtnHandler.invokeDefaultOnBackPressed();
        } else {
            reactContext.getNativeModule(DeviceEventManagerModule.class).emitHardwareBackPressed();
        }
    }

    public void onNewIntent(Intent intent) {
        Activity activity = currentActivity == null ? null : currentActivity.get();
        // React Native also sends an ACTION_VIEW intent's data URI to JS as a new-intent event
        // before this call. This stub only forwards the intent to the context, and only while an
        // activity is held.
        if (currentReactContext != null && activity != null) {
            currentReactContext.onNewIntent(activity, intent);
        }
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        this.defaultBackButtonImpl = defaultBackButtonImpl;
        currentActivity = new WeakReference<>(activity);
        lifecycleState = LifecycleState.RESUMED;
        // The context is resumed even when it is already resumed. React Native skips onHostResume
        // when the state is already RESUMED.
        if (currentReactContext != null) {
            currentReactContext.onHostResume(activity);
        }
    }

    public void onHostPause() {
        defaultBackButtonImpl = null;
        if (lifecycleState == LifecycleState.RESUMED && currentReactContext != null) {
            currentReactContext.onHostPause();
        }
        lifecycleState = LifecycleState.BEFORE_RESUME;
    }

    public void onHostPause(Activity activity) {
        // The activity is ignored here. React Native asserts that it is the current activity
        // before pausing.
        onHostPause();
    }

    public void onHostDestroy() {
        if (currentReactContext != null && lifecycleState != LifecycleState.BEFORE_CREATE) {
            if (lifecycleState == LifecycleState.RESUMED) {
                currentReactContext.onHostPause();
            }
            currentReactContext.onHostDestroy();
        }
        lifecycleState = LifecycleState.BEFORE_CREATE;
        currentActivity = null;
    }

    public void onHostDestroy(Activity activity) {
        Activity current = currentActivity == null ? null : currentActivity.get();
        if (activity == current) {
            onHostDestroy();
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (currentReactContext != null) {
            currentReactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public synchronized void destroy() {
        onHostDestroy();
        if (currentReactContext != null) {
            tearDownReactContext(currentReactContext);
            currentReactContext = null;
        }
        hasStartedCreatingInitialContext = false;
    }

    private void tearDownReactContext(ReactContext reactContext) {
        if (lifecycleState == LifecycleState.RESUMED) {
            reactContext.onHostPause();
        }
        for (ReactRootView rootView : attachedRootViews) {
            rootView.removeAllViews();
            rootView.setId(android.view.View.NO_ID);
        }
        reactContext.destroy();
    }
}
