/*
 * Supplies the UI implementation for every ReactInstanceManager the pool builds. Both factory
 * overloads return a SynchronizedViewManager, so whichever one React Native calls, the view-tree
 * operations it overrides share one process-wide lock.
 */
package com.ximalaya.reactnative.services.instance;

import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.UIImplementation;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.List;

public class ViewManagerProvider extends UIImplementationProvider {

    @Override
    public UIImplementation createUIImplementation(ReactApplicationContext reactContext, UIManagerModule.ViewManagerResolver viewManagerResolver, EventDispatcher eventDispatcher, int batchId) {
        return new SynchronizedViewManager(reactContext, viewManagerResolver, eventDispatcher, batchId);
    }

    @Override
    public UIImplementation createUIImplementation(ReactApplicationContext reactContext, List<ViewManager> viewManagers, EventDispatcher eventDispatcher, int batchId) {
        return new SynchronizedViewManager(reactContext, viewManagers, eventDispatcher, batchId);
    }
}
