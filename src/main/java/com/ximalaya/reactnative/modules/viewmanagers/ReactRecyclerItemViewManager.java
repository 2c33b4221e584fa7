/*
 * Declares the native RecyclerItemView component. It creates ReactRecyclerItemView instances and
 * forwards the bindings map and the type string to the view. Each view is paired with a
 * RecyclerItemShadowNode for layout, and the component exposes an onUpdateIndex direct event.
 */
package com.ximalaya.reactnative.modules.viewmanagers;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.ximalaya.reactnative.widgets.recyclerview.ReactRecyclerItemView;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class ReactRecyclerItemViewManager extends ViewGroupManager<ReactRecyclerItemView> {

    private static final String NAME = "RecyclerItemView";

    @Override
    protected ReactRecyclerItemView createViewInstance(ThemedReactContext reactContext) {
        return new ReactRecyclerItemView(reactContext);
    }

    @ReactProp(name = "bindings")
    public void setBindings(ReactRecyclerItemView view, ReadableMap bindings) {
        view.setBindings(bindings);
    }

    @ReactProp(name = "type")
    public void setType(ReactRecyclerItemView view, String type) {
        view.setType(type);
    }

    @Override
    public Class<? extends LayoutShadowNode> getShadowNodeClass() {
        return RecyclerItemShadowNode.class;
    }

    @Override
    public LayoutShadowNode createShadowNodeInstance() {
        return new RecyclerItemShadowNode();
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // A new map is built on every call. The registration name equals the event name, so the JS
        // handler prop is also onUpdateIndex.
        Map<String, Object> map = new HashMap<>();
        map.put("onUpdateIndex", MapBuilder.of("registrationName", "onUpdateIndex"));
        return map;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
