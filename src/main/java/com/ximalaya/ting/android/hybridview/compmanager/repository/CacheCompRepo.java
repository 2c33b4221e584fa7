/*
 * Gives repository subclasses a synchronized in-memory map of components keyed by id and kept in
 * insertion order. Null components are ignored, and caching an id again replaces its entry.
 */
package com.ximalaya.ting.android.hybridview.compmanager.repository;

import com.ximalaya.ting.android.hybridview.compmanager.CompRepo;
import com.ximalaya.ting.android.hybridview.component.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A repo with an in-memory cache of the components it has read or written.
 */
public abstract class CacheCompRepo implements CompRepo {
    private final Map<String, Component> cache = new LinkedHashMap<>();

    protected synchronized Component getCache(String id) {
        return cache.get(id);
    }

    protected synchronized void cache(Component comp) {
        if (comp != null) {
            cache.put(comp.getID(), comp);
        }
    }

    protected synchronized void cache(List<Component> comps) {
        for (Component comp : comps) {
            cache(comp);
        }
    }

    protected synchronized List<Component> getAllCache() {
        // Returns a copy, so callers can iterate or change it without holding the lock or altering
        // the cache.
        return new ArrayList<>(cache.values());
    }

    protected synchronized void removeAllCache() {
        cache.clear();
    }

    protected synchronized void removeCache(String id) {
        cache.remove(id);
    }
}
