/*
 * Subclass of React Native's UIImplementation that runs five view-tree operations under one lock:
 * registering and removing root views, creating views, setting children and managing children. The
 * lock is the class object, shared by every instance, so these operations run one at a time across
 * all React instances in the process, not just within one. The pool can keep several instances
 * alive, each with its own UIImplementation from ViewManagerProvider. UIImplementation methods not
 * overridden here run without the lock.
 */
package com.ximalaya.reactnative.services.instance;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.MeasureSpecProvider;
import com.facebook.react.uimanager.SizeMonitoringFrameLayout;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIImplementation;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.List;

import javax.annotation.Nullable;

public class SynchronizedViewManager extends UIImplementation {

    /**
     * The class literal is the same object for every instance, which is what makes the lock global
     * rather than per instance.
     */
    private Object lock = SynchronizedViewManager.class;

    /**
     * The two constructors match the two UIImplementation constructors used by
     * ViewManagerProvider's two factory methods.
     */
    public SynchronizedViewManager(ReactApplicationContext reactContext, UIManagerModule.ViewManagerResolver viewManagerResolver, EventDispatcher eventDispatcher, int batchId) {
        super(reactContext, viewManagerResolver, eventDispatcher, batchId);
    }

    public SynchronizedViewManager(ReactApplicationContext reactContext, List<ViewManager> viewManagers, EventDispatcher eventDispatcher, int batchId) {
        super(reactContext, viewManagers, eventDispatcher, batchId);
    }

    @Override
    public <T extends SizeMonitoringFrameLayout & MeasureSpecProvider> void registerRootView(T rootView, int tag, ThemedReactContext context) {
        synchronized (lock) {
            super.registerRootView(rootView, tag, context);
        }
    }

    @Override
    public void setChildren(int viewTag, ReadableArray childrenTags) {
        synchronized (lock) {
            super.setChildren(viewTag, childrenTags);
        }
    }

    @Override
    public void removeRootView(int rootViewTag) {
        synchronized (lock) {
            super.removeRootView(rootViewTag);
        }
    }

    @Override
    public void createView(int tag, String className, int rootViewTag, ReadableMap props) {
        synchronized (lock) {
            super.createView(tag, className, rootViewTag, props);
        }
    }

    @Override
    public void manageChildren(int viewTag, @Nullable ReadableArray moveFrom, @Nullable ReadableArray moveTo, @Nullable ReadableArray addChildTags, @Nullable ReadableArray addAtIndices, @Nullable ReadableArray removeFrom) {
        synchronized (lock) {
            super.manageChildren(viewTag, moveFrom, moveTo, addChildTags, addAtIndices, removeFrom);
        }
    }
}
