/*
 * Keeps the server's component list in the inherited cache. Every lookup and write goes straight
 * to that cache, and each write reports true. The safe variants behave exactly like the plain
 * ones. setComps replaces the whole set by clearing first, so ids missing from the new list drop
 * out.
 */
package com.ximalaya.ting.android.hybridview.compmanager.repository;

import com.ximalaya.ting.android.hybridview.component.Component;

import java.util.List;

/**
 * The component list last given by the server, held in memory.
 */
public class ServerCompRepo extends CacheCompRepo {

    @Override
    public Component getComp(String id) {
        return getCache(id);
    }

    @Override
    public Component getCompSafe(String id) {
        return getCache(id);
    }

    @Override
    public List<Component> getAllComps() {
        // An empty cache is reported as null rather than an empty list, so callers must test for
        // null.
        List<Component> comps = getAllCache();
        return comps.isEmpty() ? null : comps;
    }

    @Override
    public List<Component> getAllCompsSafe() {
        return getAllComps();
    }

    @Override
    public boolean setComps(List<Component> comps) {
        // Clearing before caching makes this a full replacement rather than a merge.
        removeAllCache();
        cache(comps);
        return true;
    }

    @Override
    public boolean removeAllComps() {
        removeAllCache();
        return true;
    }

    @Override
    public boolean removeComp(String id) {
        removeCache(id);
        return true;
    }

    @Override
    public boolean saveComp(Component comp) {
        cache(comp);
        return true;
    }

    @Override
    public boolean saveCompSafe(Component comp) {
        return saveComp(comp);
    }
}
