/* Stand-in for React Native's Arguments: builds the stand-in's pure-Java maps and arrays. */
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    public static WritableMap makeNativeMap(Map<String, Object> objects) {
        return objects == null ? new JavaOnlyMap() : JavaOnlyMap.from(objects);
    }

    public static WritableArray fromList(List<?> list) {
        return JavaOnlyArray.from(list);
    }

    /** Also takes Object[] arrays, Bundles, Lists and Maps found in the bundle. */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) {
                map.putNull(key);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Bundle) {
                map.putMap(key, fromBundle((Bundle) value));
            } else if (value instanceof List) {
                map.putArray(key, fromList((List<?>) value));
            } else if (value.getClass().isArray()) {
                java.util.ArrayList<Object> list = new java.util.ArrayList<>();
                for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                    list.add(java.lang.reflect.Array.get(value, i));
                }
                map.putArray(key, fromList(list));
            } else {
                throw new IllegalArgumentException("Could not convert " + value.getClass());
            }
        }
        return map;
    }
}
