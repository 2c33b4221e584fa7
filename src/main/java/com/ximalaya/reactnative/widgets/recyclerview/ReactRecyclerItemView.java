/*
 * Fills a pooled item's React child views with row data by rewriting their props at bind time.
 * Each binding model holds a prop template. bindData replaces a "__key__" placeholder in the
 * template's strings with the row's resolved value, pushes the copy through the UI manager, then
 * forces an update of the item's root node. Height follows the single child's current height, and
 * index changes go back to JavaScript as onUpdateIndex events. After release clears the bindings,
 * the view can no longer be bound.
 */
package com.ximalaya.reactnative.widgets.recyclerview;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.text.ReactBaseTextShadowNode;
import com.facebook.react.views.view.ReactViewGroup;
import com.ximalaya.reactnative.modules.viewmanagers.RecyclerItemShadowNode;
import com.ximalaya.reactnative.widgets.recyclerview.binding.BindingArray;
import com.ximalaya.reactnative.widgets.recyclerview.binding.BindingMap;
import com.ximalaya.reactnative.widgets.recyclerview.models.BindingModel;
import com.ximalaya.reactnative.widgets.recyclerview.models.ItemBindings;

import java.util.ArrayList;

/**
 * Item View, could set data to view automatically
 */
public class ReactRecyclerItemView extends ReactViewGroup {

    /**
     * Parsed binding description: its viewTag names the item's root shadow node, and its models
     * list the props to rewrite.
     */
    private ItemBindings bindings;
    private String type;
    /**
     * Obtained from the UI manager at construction and cleared by release.
     */
    private EventDispatcher eventDispatcher;

    /**
     * Constructor
     */
    public ReactRecyclerItemView(ReactContext context) {
        super(context);
        eventDispatcher = context.getNativeModule(UIManagerModule.class).getEventDispatcher();
    }

    /**
     * set bindings between item view and item data
     */
    public void setBindings(ReadableMap bindings) {
        this.bindings = new ItemBindings(bindings);
    }

    /**
     * Bind data to item view
     * @param data item data
     */
    public void bindData(ReadableMap data) {
        ReactContext context = (ReactContext) getContext();
        // If no shadow node exists yet for the root tag, binding is skipped without any update.
        ReactShadowNode shadowNode = context.getNativeModule(UIManagerModule.class).getUIImplementation().resolveShadowNode(bindings.viewTag);
        if (shadowNode == null) {
            return;
        }
        // Text shadow nodes under the root get setCustomTypefaceByNative before any prop changes.
        setCustomTypefaceByNative(shadowNode);
        final RecyclerItemShadowNode shadow = (RecyclerItemShadowNode) shadowNode;
        // The cast requires the root shadow node to be a RecyclerItemShadowNode; updates are
        // enabled on it before props are pushed.
        shadow.setUpdateAllowed(true);

        if (data != null) {
            for (BindingModel model : bindings.models) {
                final ReadableMap source = model.source;
                final String value = model.resolve(data);
                // Example: model key "title" with resolved value "Hi" turns the template {text:
                // "__title__!"} into {text: "Hi!"}. The new copy is sent, and the stored template
                // keeps its placeholder for the next row.
                final BindingMap finalSource = substituteMap("__" + model.key + "__", value, source);
                context.getNativeModule(UIManagerModule.class).updateView(model.viewTag, model.propName, finalSource);
            }
        }
        // This also runs when data is null, as for header and footer rows, so the root still
        // refreshes.
        context.getNativeModule(UIManagerModule.class).forceUpdateView(bindings.viewTag);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken from the parent's spec unchanged; only the height depends on the child.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (getChildCount() > 0) {
            View childView = getChildAt(0);

            ViewGroup.LayoutParams params = childView.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
            childView.measure(
                    MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.AT_MOST));
            // The reported height is the child's current laid-out height, not the value from the
            // measure call just made.
            h = childView.getHeight();
        }

        setMeasuredDimension(w, h);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // forceLayout flags this view so the next layout pass measures it again, whatever the
        // inherited requestLayout does.
        forceLayout();
    }

    /**
     * get item type
     */
    public String getType() {
        return type;
    }

    /**
     * set item type
     * @param type item type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * called when data change, and adapter update current position
     * @param index current position
     */
    public void setIndex(int index) {
        // JavaScript receives this as onUpdateIndex with an index field, targeted at this view's
        // id.
        eventDispatcher.dispatchEvent(new ItemIndexEvent(getId(), index));
    }

    /**
     * release resources related with UI operations
     */
    public void release() {
        eventDispatcher = null;
        bindings = null;
    }

    /**
     * Deep-copies a prop map, replacing every occurrence of key in string values with val. Null
     * input gives null, and nested results that come back null are left out. Entries of any other
     * type, such as Null, are dropped.
     */
    private BindingMap substituteMap(String key, String val, ReadableMap src) {
        if (src == null)
            return null;

        BindingMap target = new BindingMap();
        ReadableMapKeySetIterator i = src.keySetIterator();
        while (i.hasNextKey()) {
            String k = i.nextKey();
            ReadableType t = src.getType(k);
            if (t == ReadableType.String) {
                target.putString(k, src.getString(k).replace(key, val));
            } else if (t == ReadableType.Boolean) {
                target.putBoolean(k, src.getBoolean(k));
            } else if (t == ReadableType.Number) {
                // Whole numbers are stored as int, and others as double.
                double number = src.getDouble(k);
                if (number == (int) number) {
                    target.putInt(k, (int) number);
                } else {
                    target.putDouble(k, number);
                }
            } else if (t == ReadableType.Map) {
                BindingMap newMap = substituteMap(key, val, src.getMap(k));
                if (newMap != null)
                    target.putMap(k, newMap);
            } else if (t == ReadableType.Array) {
                BindingArray newArray = substituteArray(key, val, src.getArray(k));
                if (newArray != null)
                    target.putArray(k, newArray);
            }
        }

        return target;
    }

    /**
     * Array counterpart of substituteMap. A null or empty array gives null, so the parent omits
     * that key. Only boolean, number, map and array elements are added; string and null elements
     * are not.
     */
    private BindingArray substituteArray(String key, String val, ReadableArray src) {
        if (src == null)
            return null;

        int size = src.size();
        if (size == 0)
            return null;

        ArrayList<Object> list = new ArrayList<>();
        ReadableType t;
        for (int i = 0; i< size; i ++) {
            t = src.getType(i);
            if (t == ReadableType.Boolean) {
                list.add(src.getBoolean(i));
            } else if (t == ReadableType.Number) {
                double number = src.getDouble(i);
                // Same int-or-double split as for maps: 2.0 is added as Integer 2, and 2.5 as a
                // Double.
                if (number == (int) number) {
                    list.add((int) number);
                } else {
                    list.add(number);
                }
            } else if (t == ReadableType.Map) {
                BindingMap newMap = substituteMap(key, val, src.getMap(i));
                if (newMap != null)
                    list.add(newMap);
            } else if (t == ReadableType.Array) {
                BindingArray newArray = substituteArray(key, val, src.getArray(i));
                if (newArray != null)
                    list.add(newArray);
            }
            
        }

        return BindingArray.fromList(list);
    }

    /**
     * Recurses through the subtree. Reaching a text node ends the descent, so that node's children
     * are not visited.
     */
    private void setCustomTypefaceByNative(ReactShadowNode shadowNode) {
        if (shadowNode == null)
            return;

        if (shadowNode instanceof ReactBaseTextShadowNode) {
            ((ReactBaseTextShadowNode) shadowNode).setCustomTypefaceByNative();
        } else {
            int childCount = shadowNode.getChildCount();
            if (childCount > 0) {
                for (int i = 0; i< childCount; i ++) {
                    setCustomTypefaceByNative(shadowNode.getChildAt(i));
                }
            }
        }
    }

    /**
     * One event per setIndex call, carrying the data index for the item view's tag.
     */
    private static class ItemIndexEvent extends Event<ItemIndexEvent> {
        private int index;

        /**
         * Constructor
         * @param viewId viewTag
         * @param index data index
         */
        public ItemIndexEvent(int viewId, int index) {
            super(viewId);
            this.index = index;
        }

        @Override
        public String getEventName() {
            return "onUpdateIndex";
        }

        @Override
        public void dispatch(RCTEventEmitter rctEventEmitter) {
            WritableMap data = Arguments.createMap();
            data.putInt("index", index);
            rctEventEmitter.receiveEvent(getViewTag(), getEventName(), data);
        }
    }
}
