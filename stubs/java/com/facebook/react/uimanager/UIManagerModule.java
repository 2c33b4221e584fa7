/* Stand-in for React Native's UI manager surface (the real one lays out through native Yoga). */
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.debug.NotThreadSafeViewHierarchyUpdateDebugListener;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.List;

/** "UIManager": JS builds the view tree through it. */
public class UIManagerModule extends ReactContextBaseJavaModule {

    public interface ViewManagerResolver {
        ViewManager getViewManager(String viewManagerName);

        List<String> getViewManagerNames();
    }

    private static final int ROOT_VIEW_TAG_INCREMENT = 10;
    private final UIImplementation uiImplementation;
    private final EventDispatcher eventDispatcher;
    private int nextRootViewTag = 1;

    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers,
                           UIImplementationProvider uiImplementationProvider, int minTimeLeftInFrameForNonBatchedOperationMs) {
        super(reactContext);
        eventDispatcher = new EventDispatcher(reactContext);
        uiImplementation = uiImplementationProvider.createUIImplementation(reactContext, viewManagers, eventDispatcher,
                minTimeLeftInFrameForNonBatchedOperationMs);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public UIImplementation getUIImplementation() {
        return uiImplementation;
    }

    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public <T extends SizeMonitoringFrameLayout & MeasureSpecProvider> int addRootView(T rootView) {
        // The counter belongs to this module instance, so two modules each hand out 1, 11, 21 and
        // so on; React Native draws root tags from one process-wide counter.
        int tag = nextRootViewTag;
        nextRootViewTag += ROOT_VIEW_TAG_INCREMENT;
        ThemedReactContext themedRootContext = new ThemedReactContext(getReactApplicationContext(), rootView.getContext());
        uiImplementation.registerRootView(rootView, tag, themedRootContext);
        return tag;
    }

    @ReactMethod
    public void removeRootView(int rootViewTag) {
        uiImplementation.removeRootView(rootViewTag);
    }

    @ReactMethod
    public void createView(int tag, String className, int rootViewTag, ReadableMap props) {
        uiImplementation.createView(tag, className, rootViewTag, props);
    }

    @ReactMethod
    public void updateView(int tag, String className, ReadableMap props) {
        uiImplementation.updateView(tag, className, props);
    }

    /** Fork-only: pushes what the node and its children changed to the views now. */
    public void forceUpdateView(int tag) {
        uiImplementation.dispatchViewUpdates(tag);
    }

    @ReactMethod
    public void manageChildren(int viewTag, ReadableArray moveFrom, ReadableArray moveTo, ReadableArray addChildTags,
                               ReadableArray addAtIndices, ReadableArray removeFrom) {
        uiImplementation.manageChildren(viewTag, moveFrom, moveTo, addChildTags, addAtIndices, removeFrom);
    }

    @ReactMethod
    public void setChildren(int viewTag, ReadableArray childrenTags) {
        uiImplementation.setChildren(viewTag, childrenTags);
    }

    @ReactMethod
    public void dispatchViewManagerCommand(int reactTag, int commandId, ReadableArray commandArgs) {
        uiImplementation.dispatchViewManagerCommand(reactTag, commandId, commandArgs);
    }

    public void setViewHierarchyUpdateDebugListener(NotThreadSafeViewHierarchyUpdateDebugListener listener) {
        uiImplementation.setViewHierarchyUpdateDebugListener(listener);
    }
}
