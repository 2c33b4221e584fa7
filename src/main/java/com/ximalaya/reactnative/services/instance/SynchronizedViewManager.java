package com.ximalaya.reactnative.services.instance;

import com.facebook.react.bridge.af;
import com.facebook.react.bridge.ai;
import com.facebook.react.bridge.aj;
import com.facebook.react.uimanager.SizeMonitoringFrameLayout;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.aa;
import com.facebook.react.uimanager.ae;
import com.facebook.react.uimanager.h;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Each override only calls the superclass while holding the shared lock. Any further override that
 * must not interleave with these needs the same wrapper.
 */
public class SynchronizedViewManager extends ae {

    /**
     * The lock is the class object, so every instance, across all pooled React instances,
     * serializes on one monitor.
     */
    private Object lock = SynchronizedViewManager.class;

    public SynchronizedViewManager(af reactContext, UIManagerModule.c nativeModuleRegistry, com.facebook.react.uimanager.events.c eventDispatcher, int batchId) {
        super(reactContext, nativeModuleRegistry, eventDispatcher, batchId);
    }

    public SynchronizedViewManager(af reactContext, List<ViewManager> viewManagers, com.facebook.react.uimanager.events.c eventDispatcher, int batchId) {
        super(reactContext, viewManagers, eventDispatcher, batchId);
    }

    @Override
    public <T extends SizeMonitoringFrameLayout & h> void a(T rootView, int tag, aa rootContainer) {
        synchronized (lock) {
            super.a(rootView, tag, rootContainer);
        }
    }

    @Override
    public void a(int tag, ai view) {
        synchronized (lock) {
            super.a(tag, view);
        }
    }

    @Override
    public void c(int rootViewTag) {
        synchronized (lock) {
            super.c(rootViewTag);
        }
    }

    @Override
    public void a(int viewTag, String commandId, int commandIdInt, aj commandArgs) {
        synchronized (lock) {
            super.a(viewTag, commandId, commandIdInt, commandArgs);
        }
    }

    @Override
    public void a(int tag, @Nullable ai styleMap, @Nullable ai applyParentProperties, @Nullable ai applyAllChildrenProperties, @Nullable ai propsMap, @Nullable ai applyChildrenProperties) {
        synchronized (lock) {
            super.a(tag, styleMap, applyParentProperties, applyAllChildrenProperties, propsMap, applyChildrenProperties);
        }
    }
}
