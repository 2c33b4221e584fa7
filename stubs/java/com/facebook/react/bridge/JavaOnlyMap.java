/* Stand-in for React Native's pure-Java map: every map the stand-in bridge hands around is one. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> backingMap = new LinkedHashMap<>();

    /** A map of the given keys and values, alternating. */
    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.backingMap.put((String) keysAndValues[i], wrap(keysAndValues[i + 1]));
        }
        return map;
    }

    /** Numbers are kept as Double, lists and maps as JavaOnlyArray / JavaOnlyMap. */
    public static JavaOnlyMap from(Map<String, ?> map) {
        JavaOnlyMap result = new JavaOnlyMap();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            result.backingMap.put(entry.getKey(), wrap(entry.getValue()));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static Object wrap(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Map) {
            return from((Map<String, ?>) value);
        } else if (value instanceof List) {
            return JavaOnlyArray.from((List<?>) value);
        }
        return value;
    }

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof ReadableMap) return ReadableType.Map;
        if (value instanceof ReadableArray) return ReadableType.Array;
        throw new IllegalArgumentException("Invalid value " + value);
    }

    static Object unwrap(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }

    private Object value(String name) {
        if (!backingMap.containsKey(name)) {
            throw new NoSuchKeyException(name);
        }
        return backingMap.get(name);
    }

    @Override public boolean hasKey(String name) { return backingMap.containsKey(name); }
    @Override public boolean isNull(String name) { return backingMap.get(name) == null; }
    @Override public boolean getBoolean(String name) { return (Boolean) value(name); }
    @Override public double getDouble(String name) { return ((Number) value(name)).doubleValue(); }
    @Override public int getInt(String name) { return ((Number) value(name)).intValue(); }
    @Override public String getString(String name) { return (String) backingMap.get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) backingMap.get(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) backingMap.get(name); }
    @Override public ReadableType getType(String name) { return typeOf(backingMap.get(name)); }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> iterator = new ArrayList<>(backingMap.keySet()).iterator();
        return new ReadableMapKeySetIterator() {
            @Override public boolean hasNextKey() { return iterator.hasNext(); }
            @Override public String nextKey() { return iterator.next(); }
        };
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : backingMap.entrySet()) {
            result.put(entry.getKey(), unwrap(entry.getValue()));
        }
        return result;
    }

    @Override public void putNull(String key) { backingMap.put(key, null); }
    @Override public void putBoolean(String key, boolean value) { backingMap.put(key, value); }
    @Override public void putDouble(String key, double value) { backingMap.put(key, value); }
    @Override public void putInt(String key, int value) { backingMap.put(key, (double) value); }
    @Override public void putString(String key, String value) { backingMap.put(key, value); }
    @Override public void putArray(String key, WritableArray value) { backingMap.put(key, value); }
    @Override public void putMap(String key, WritableMap value) { backingMap.put(key, value); }

    @Override
    public void merge(ReadableMap source) {
        ReadableMapKeySetIterator iterator = source.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            backingMap.put(key, wrap(source instanceof JavaOnlyMap ? ((JavaOnlyMap) source).backingMap.get(key)
                    : unwrap(source.toHashMap().get(key))));
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JavaOnlyMap && backingMap.equals(((JavaOnlyMap) o).backingMap);
    }

    @Override
    public int hashCode() {
        return backingMap.hashCode();
    }

    @Override
    public String toString() {
        return backingMap.toString();
    }
}
