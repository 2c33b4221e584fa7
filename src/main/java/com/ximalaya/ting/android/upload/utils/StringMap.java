/*
 * Chainable string-keyed map backed by a LinkedHashMap, which forEach walks in insertion order.
 */
package com.ximalaya.ting.android.upload.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request headers of the uploader, in the order they were put.
 */
public final class StringMap {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public StringMap put(String key, Object value) {
        // Putting an existing key replaces its value but keeps its first position, as
        // LinkedHashMap does.
        map.put(key, value);
        return this;
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void forEach(Consumer consumer) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            consumer.accept(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Two-argument visitor, so callers need no Map.Entry.
     */
    public interface Consumer {
        void accept(String key, Object value);
    }
}
