/* Stand-in for React Native's views (only what the app's code relies on). */
package com.facebook.react.views.art;

import android.view.View;

import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

/** An ART node's manager: the node is drawn by the surface, so its view is an empty placeholder. */
public class ARTRenderableViewManager extends ViewManager<View, LayoutShadowNode> {
    private final String className;

    ARTRenderableViewManager(String className) {
        this.className = className;
    }

    @Override
    public String getName() {
        return className;
    }

    @Override
    public LayoutShadowNode createShadowNodeInstance() {
        return new LayoutShadowNode();
    }

    @Override
    public Class<? extends LayoutShadowNode> getShadowNodeClass() {
        return LayoutShadowNode.class;
    }

    @Override
    protected View createViewInstance(ThemedReactContext reactContext) {
        return new View(reactContext);
    }
}
