/*
 * Holds the last server config pushed by BundleManager.applyConfig: a base bundle and a business
 * list, stored as given and replaced whole on each set. Lookups scan the list by name. saveBundle
 * always returns false, and the update and removal hooks do nothing.
 */
package com.ximalaya.reactnative.bundlemanager.source;

import android.text.TextUtils;

import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleSource;

import java.util.List;

/**
 * 存放在内存中的bundle
 *
 */
public class MemorySource implements BundleSource {
    private BaseBundle2 baseBundle;
    private List<Bundle2> bundles;

    @Override
    public BaseBundle2 getBaseBundle() {
        return baseBundle;
    }

    @Override
    public List<Bundle2> getBundles() {
        return bundles;
    }

    @Override
    public Bundle2 findBundle(String bundleName) {
        // A null or empty name, or no list yet, gives null.
        if (TextUtils.isEmpty(bundleName) || bundles == null) {
            return null;
        }

        // If names repeat, the first match wins.
        for (Bundle2 bundle : bundles) {
            if (bundleName.equals(bundle.getBundleName())) {
                return bundle;
            }
        }

        return null;
    }

    @Override
    public void setBaseBundle(BaseBundle2 baseBundle) {
        this.baseBundle = baseBundle;
    }

    @Override
    public void setBundles(List<Bundle2> bundles) {
        // Stores the reference itself, so later changes to the caller's list are visible here.
        this.bundles = bundles;
    }

    @Override
    public boolean saveBundle(Bundle2 bundle) {
        return false;
    }

    @Override
    public void onBundleUpdated(Bundle2 bundle) {}

    @Override
    public void onBundleRemoved(String bundleName) {}
}
