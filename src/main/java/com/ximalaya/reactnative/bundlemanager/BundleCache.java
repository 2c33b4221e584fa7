/*
 * Keeps Bundle2 objects in a lazily created HashMap keyed by bundle name. The map is built on the
 * first accepted put, so every lookup, removal and clear has to handle it still being null.
 */
package com.ximalaya.reactnative.bundlemanager;

import android.text.TextUtils;

import com.ximalaya.reactnative.bundle.Bundle2;

import java.util.HashMap;
import java.util.Map;

/**
 * 缓存在内存中的bundle
 *
 */
class BundleCache {
    /**
     * 存放bundle的map, key为bundleName
     */
    private Map<String, Bundle2> bundles;

    public boolean hasBundle(String bundleName) {
        return bundles == null ? false : bundles.containsKey(bundleName);
    }

    public void putBundle(Bundle2 bundle) {
        // A bundle without a name is dropped, so no entry is ever stored under a null or empty
        // key.
        if (bundle == null || TextUtils.isEmpty(bundle.getBundleName())) {
            return;
        }

        if (bundles == null) {
            bundles = new HashMap<>();
        }

        // Putting a second bundle with the same name replaces the first one.
        bundles.put(bundle.getBundleName(), bundle);
    }

    public Bundle2 getBundle(String bundleName) {
        if (TextUtils.isEmpty(bundleName)) {
            return null;
        }
        return bundles == null ? null : bundles.get(bundleName);
    }

    public Bundle2 removeBundle(String bundleName) {
        if (TextUtils.isEmpty(bundleName)) {
            return null;
        }

        return bundles == null ? null : bundles.remove(bundleName);
    }

    public void clear() {
        if (bundles != null) {
            bundles.clear();
        }
    }
}
