package com.ximalaya.reactnative.services.instance;

import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ae;
import com.facebook.react.uimanager.af;

import java.util.List;

/**
 * Both overloads return SynchronizedViewManager, so every instance built by
 * ReactInstancePool.createHolder shares the same class-wide lock.
 */
public class ViewManagerProvider extends af {

    @Override
    public ae a(com.facebook.react.bridge.af reactContext, UIManagerModule.c nativeModuleRg, com.facebook.react.uimanager.events.c eventDispatcher, int batchId) {
        return new SynchronizedViewManager(reactContext, nativeModuleRg, eventDispatcher, batchId);
    }

    @Override
    public ae a(com.facebook.react.bridge.af reactContext, List<ViewManager> viewManagers, com.facebook.react.uimanager.events.c eventDispatcher, int batchId) {
        return new SynchronizedViewManager(reactContext, viewManagers, eventDispatcher, batchId);
    }
}
