/*
 * Gives bundle sources an in-memory name-to-bundle map and a single base-bundle slot, both shared
 * with subclasses through protected helpers. The map is created lazily on the first put, so reads
 * return null until then.
 */
package com.ximalaya.reactnative.bundlemanager.source;

import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BundleSourceBase implements BundleSource {
    private HashMap<String, Bundle2> bundleMap;
    private BaseBundle2 baseBundle;

    protected Bundle2 getCachedBundle(String bundleName) {
        return bundleMap == null ? null : bundleMap.get(bundleName);
    }

    protected List<Bundle2> getAllBundles() {
        // Returns null, not an empty list, when nothing is stored; DatabaseSource treats both the
        // same way, as not loaded.
        List<Bundle2> bundles = null;
        if (bundleMap != null && !bundleMap.isEmpty()) {
            // A new list is built each call, so callers can add or remove items without changing
            // the map.
            bundles = new ArrayList<>(bundleMap.size());
            for (Bundle2 bundle : bundleMap.values()) {
                bundles.add(bundle);
            }
        }
        return bundles;
    }

    protected void putBundle(Bundle2 bundle) {
        if (bundle == null) {
            return;
        }

        if (bundleMap == null) {
            bundleMap = new HashMap<>();
        }

        // The same name replaces the earlier entry, and a null name is accepted as a HashMap key.
        bundleMap.put(bundle.getBundleName(), bundle);
    }

    protected void putBundles(List<Bundle2> bundles) {
        // Null or empty input does nothing and leaves the existing entries in place.
        if (bundles == null || bundles.isEmpty()) {
            return;
        }
        for (Bundle2 bundle : bundles) {
            putBundle(bundle);
        }
    }

    protected void removeBundle(String bundleName) {
        if (bundleMap != null) {
            bundleMap.remove(bundleName);
        }
    }

    protected BaseBundle2 readBaseBundle() {
        return baseBundle;
    }

    protected void cacheBaseBundle(BaseBundle2 baseBundle) {
        this.baseBundle = baseBundle;
    }
}
