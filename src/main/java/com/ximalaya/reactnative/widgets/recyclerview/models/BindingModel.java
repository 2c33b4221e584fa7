package com.ximalaya.reactnative.widgets.recyclerview.models;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

/**
 * One binding of an item template: the view it updates, the props it sends (source, where
 * "__key__" stands for the value) and the data key, a dot path, that the value is read from.
 */
public class BindingModel {

    public enum BindingDataType {
        UNKNOWN, INT, DOUBLE, BOOLEAN, STRING
    }

    public final int viewTag;
    public final String propName;
    public final String key;
    public final ReadableMap source;

    public BindingModel(ReadableMap model) {
        viewTag = model.getInt("viewTag");
        propName = model.hasKey("propName") ? model.getString("propName") : null;
        key = model.getString("key");
        source = model.getMap("source");
    }

    /**
     * The value at key in data as text; an empty string when the path is missing. Whole numbers
     * print without a fraction.
     */
    public String resolve(ReadableMap data) {
        String[] path = key.split("\\.");
        ReadableMap map = data;
        for (int i = 0; i < path.length - 1; i++) {
            if (map == null || !map.hasKey(path[i]) || map.getType(path[i]) != ReadableType.Map) {
                return "";
            }
            map = map.getMap(path[i]);
        }
        String last = path[path.length - 1];
        if (map == null || !map.hasKey(last)) {
            return "";
        }
        switch (map.getType(last)) {
            case String:
                return map.getString(last);
            case Boolean:
                return String.valueOf(map.getBoolean(last));
            case Number:
                double number = map.getDouble(last);
                return number == Math.rint(number) && !Double.isInfinite(number)
                        ? String.valueOf((long) number) : String.valueOf(number);
            default:
                return "";
        }
    }
}
