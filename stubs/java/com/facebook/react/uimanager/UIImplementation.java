/* Stand-in for React Native's UI manager surface (the real one lays out through native Yoga). */
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.debug.NotThreadSafeViewHierarchyUpdateDebugListener;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the shadow tree and the real views side by side and applies every operation to the views
 * at once (no batching, no Yoga layout: views keep the sizes their parents give them).
 */
public class UIImplementation {
    protected final EventDispatcher mEventDispatcher;
    protected final ReactApplicationContext mReactContext;
    private final Map<String, ViewManager> viewManagers = new HashMap<>();
    private final UIManagerModule.ViewManagerResolver resolver;
    private final SparseArray<ReactShadowNode> shadowNodes = new SparseArray<>();
    private final SparseArray<View> views = new SparseArray<>();
    private final SparseArray<ViewManager> managers = new SparseArray<>();
    private NotThreadSafeViewHierarchyUpdateDebugListener debugListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The frame-time argument is ignored here; React Native passes it on to its UI view operation
     * queue.
     */
    public UIImplementation(ReactApplicationContext reactContext, UIManagerModule.ViewManagerResolver resolver,
                            EventDispatcher eventDispatcher, int minTimeLeftInFrameForNonBatchedOperationMs) {
        mReactContext = reactContext;
        mEventDispatcher = eventDispatcher;
        this.resolver = resolver;
    }

    public UIImplementation(ReactApplicationContext reactContext, List<ViewManager> viewManagerList,
                            EventDispatcher eventDispatcher, int minTimeLeftInFrameForNonBatchedOperationMs) {
        this(reactContext, (UIManagerModule.ViewManagerResolver) null, eventDispatcher, minTimeLeftInFrameForNonBatchedOperationMs);
        for (ViewManager viewManager : viewManagerList) {
            viewManagers.put(viewManager.getName(), viewManager);
        }
    }

    public ViewManager getViewManager(String className) {
        ViewManager manager = viewManagers.get(className);
        if (manager == null && resolver != null) {
            manager = resolver.getViewManager(className);
            if (manager != null) {
                viewManagers.put(className, manager);
            }
        }
        if (manager == null) {
            throw new IllegalViewOperationException("No ViewManager defined for class " + className);
        }
        return manager;
    }

    public <T extends SizeMonitoringFrameLayout & MeasureSpecProvider> void registerRootView(T rootView, int tag, ThemedReactContext context) {
        ReactShadowNode rootNode = new ReactShadowNode();
        rootNode.setReactTag(tag);
        rootNode.setRootTag(tag);
        rootNode.setThemedContext(context);
        rootNode.setViewClassName("Root");
        shadowNodes.put(tag, rootNode);
        views.put(tag, rootView);
        rootView.setId(tag);
    }

    public void removeRootView(int rootViewTag) {
        dropView(rootViewTag);
    }

    public void createView(int tag, String className, int rootViewTag, ReadableMap props) {
        ReactShadowNode root = resolveShadowNode(rootViewTag);
        if (root == null) {
            throw new IllegalViewOperationException("Root view with tag " + rootViewTag + " not found");
        }
        ViewManager manager = getViewManager(className);
        ReactShadowNode node = manager.createShadowNodeInstance();
        node.setReactTag(tag);
        node.setRootTag(rootViewTag);
        node.setViewClassName(className);
        node.setThemedContext(root.getThemedContext());
        shadowNodes.put(tag, node);
        // Every node gets a real view here, while React Native can skip the view for a layout-only
        // node by flattening it into its parent.
        View view = manager.createView(root.getThemedContext());
        view.setId(tag);
        views.put(tag, view);
        managers.put(tag, manager);
        if (props != null) {
            ReactStylesDiffMap styles = new ReactStylesDiffMap(props);
            node.updateProperties(styles);
            manager.updateProperties(view, styles);
        }
    }

    public void updateView(int tag, String className, ReadableMap props) {
        ReactShadowNode node = resolveShadowNode(tag);
        if (node == null) {
            throw new IllegalViewOperationException("Trying to update non-existent view with tag " + tag);
        }
        if (props != null) {
            ReactStylesDiffMap styles = new ReactStylesDiffMap(props);
            node.updateProperties(styles);
            managers.get(tag).updateProperties(views.get(tag), styles);
        }
    }

    /**
     * Shadow updates are already on the views; as in React Native, the view hierarchy is told on
     * a later pass of the main looper, where a node with updates is marked seen.
     */
    public void dispatchViewUpdates(final int tag) {
        final ReactShadowNode node = resolveShadowNode(tag);
        if (node == null || !node.hasUpdates()) {
            return;
        }
        if (debugListener != null) {
            debugListener.onViewHierarchyUpdateEnqueued();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                markSeen(node);
                View view = views.get(tag);
                if (view != null) {
                    view.requestLayout();
                }
                if (debugListener != null) {
                    debugListener.onViewHierarchyUpdateFinished();
                }
            }
        });
    }

    private void markSeen(ReactShadowNode node) {
        node.markUpdateSeen();
        for (int i = 0; i < node.getChildCount(); i++) {
            markSeen(node.getChildAt(i));
        }
    }

    public void setChildren(int viewTag, ReadableArray childrenTags) {
        for (int i = 0; i < childrenTags.size(); i++) {
            int index = resolveShadowNode(viewTag).getChildCount();
            addChild(viewTag, childrenTags.getInt(i), index);
        }
    }

    public void manageChildren(int viewTag, ReadableArray moveFrom, ReadableArray moveTo, ReadableArray addChildTags,
                               ReadableArray addAtIndices, ReadableArray removeFrom) {
        ReactShadowNode parent = resolveShadowNode(viewTag);
        if (parent == null) {
            throw new IllegalViewOperationException("Trying to manageChildren of non-existent view " + viewTag);
        }
        List<int[]> toAdd = new ArrayList<>();
        List<Integer> removeIndices = new ArrayList<>();
        // No sizes are checked here, unlike React Native, which throws
        // IllegalViewOperationException when moveFrom and moveTo, or addChildTags and
        // addAtIndices, differ in size; a null moveTo with moves, or a null addAtIndices with
        // adds, throws NullPointerException instead.
        int moveCount = moveFrom == null ? 0 : moveFrom.size();
        for (int i = 0; i < moveCount; i++) {
            removeIndices.add(moveFrom.getInt(i));
            toAdd.add(new int[]{parent.getChildAt(moveFrom.getInt(i)).getReactTag(), moveTo.getInt(i)});
        }
        List<Integer> dropped = new ArrayList<>();
        if (removeFrom != null) {
            for (int i = 0; i < removeFrom.size(); i++) {
                removeIndices.add(removeFrom.getInt(i));
                dropped.add(parent.getChildAt(removeFrom.getInt(i)).getReactTag());
            }
        }
        java.util.Collections.sort(removeIndices, java.util.Collections.reverseOrder());
        for (int index : removeIndices) {
            removeChildAt(viewTag, index);
        }
        for (int tag : dropped) {
            dropView(tag);
        }
        if (addChildTags != null) {
            for (int i = 0; i < addChildTags.size(); i++) {
                toAdd.add(new int[]{addChildTags.getInt(i), addAtIndices.getInt(i)});
            }
        }
        java.util.Collections.sort(toAdd, (a, b) -> a[1] - b[1]);
        for (int[] add : toAdd) {
            addChild(viewTag, add[0], add[1]);
        }
    }

    @SuppressWarnings("unchecked")
    private void addChild(int parentTag, int childTag, int index) {
        ReactShadowNode parent = resolveShadowNode(parentTag);
        ReactShadowNode child = resolveShadowNode(childTag);
        if (parent == null || child == null) {
            throw new IllegalViewOperationException("Trying to add unknown view " + childTag + " to " + parentTag);
        }
        parent.addChildAt(child, index);
        ViewManager manager = managers.get(parentTag);
        View parentView = views.get(parentTag);
        if (manager instanceof ViewGroupManager) {
            ((ViewGroupManager) manager).addView((ViewGroup) parentView, views.get(childTag), index);
        } else {
            ((ViewGroup) parentView).addView(views.get(childTag), index);
        }
    }

    @SuppressWarnings("unchecked")
    private void removeChildAt(int parentTag, int index) {
        resolveShadowNode(parentTag).removeChildAt(index);
        ViewManager manager = managers.get(parentTag);
        View parentView = views.get(parentTag);
        if (manager instanceof ViewGroupManager) {
            ((ViewGroupManager) manager).removeViewAt((ViewGroup) parentView, index);
        } else {
            ((ViewGroup) parentView).removeViewAt(index);
        }
    }

    @SuppressWarnings("unchecked")
    private void dropView(int tag) {
        ReactShadowNode node = resolveShadowNode(tag);
        if (node == null) {
            return;
        }
        for (int i = node.getChildCount() - 1; i >= 0; i--) {
            dropView(node.getChildAt(i).getReactTag());
        }
        ViewManager manager = managers.get(tag);
        if (manager != null) {
            manager.onDropViewInstance(views.get(tag));
        }
        View view = views.get(tag);
        if (view instanceof ViewGroup && manager == null) {
            ((ViewGroup) view).removeAllViews();
        }
        shadowNodes.remove(tag);
        views.remove(tag);
        managers.remove(tag);
    }

    @SuppressWarnings("unchecked")
    public void dispatchViewManagerCommand(int reactTag, int commandId, ReadableArray commandArgs) {
        ViewManager manager = managers.get(reactTag);
        if (manager == null) {
            throw new IllegalViewOperationException("Trying to send command to a non-existing view with tag " + reactTag);
        }
        manager.receiveCommand(views.get(reactTag), commandId, commandArgs);
    }

    public ReactShadowNode resolveShadowNode(int reactTag) {
        return shadowNodes.get(reactTag);
    }

    public View resolveView(int reactTag) {
        return views.get(reactTag);
    }

    public void setViewHierarchyUpdateDebugListener(NotThreadSafeViewHierarchyUpdateDebugListener listener) {
        debugListener = listener;
    }
}
