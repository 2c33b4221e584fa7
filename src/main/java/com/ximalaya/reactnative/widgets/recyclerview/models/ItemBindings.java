package com.ximalaya.reactnative.widgets.recyclerview.models;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The "bindings" prop of an item view: {viewTag: root tag of the template, models: [binding]}.
 */
public class ItemBindings {
    public final int viewTag;
    public final List<BindingModel> models = new ArrayList<>();

    public ItemBindings(ReadableMap bindings) {
        viewTag = bindings.getInt("viewTag");
        ReadableArray array = bindings.hasKey("models") ? bindings.getArray("models") : null;
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                models.add(new BindingModel(array.getMap(i)));
            }
        }
    }
}
