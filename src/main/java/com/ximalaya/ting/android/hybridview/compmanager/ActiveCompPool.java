/*
 * Maps component ids to components under one lock and tracks live hybrid views weakly; destroying
 * the last tracked view clears the map. A view that is garbage collected without a call to
 * onHybridViewDestroyed drops out of the set, but that alone does not clear the components.
 */
package com.ximalaya.ting.android.hybridview.compmanager;

import com.ximalaya.ting.android.hybridview.HybridView;
import com.ximalaya.ting.android.hybridview.component.Component;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Components in use by open hybrid views; the pool empties when the last view is destroyed.
 */
public class ActiveCompPool {
    private final Map<String, Component> comps = new HashMap<>();
    /**
     * Weak keys let a HybridView be collected even while it is still registered here.
     */
    private final Set<HybridView> views = Collections.newSetFromMap(new WeakHashMap<HybridView, Boolean>());

    public synchronized boolean exist(String id) {
        return comps.containsKey(id);
    }

    public synchronized Component get(String id) {
        return comps.get(id);
    }

    public synchronized void put(Component comp) {
        // Keyed by getID(), so a second component with the same id replaces the first.
        comps.put(comp.getID(), comp);
    }

    public synchronized Component remove(String id) {
        return comps.remove(id);
    }

    public synchronized void removeAll() {
        comps.clear();
    }

    public synchronized void onHybridViewCreated(HybridView view) {
        views.add(view);
    }

    public synchronized void onHybridViewDestroyed(HybridView view) {
        views.remove(view);
        if (views.isEmpty()) {
            comps.clear();
        }
    }
}
