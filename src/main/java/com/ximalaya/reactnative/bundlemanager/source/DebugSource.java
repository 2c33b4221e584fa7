/*
 * Supplies bundles from a debug environment; BundleManager creates it only in debug builds. Each
 * call builds a fresh ExternalBaseBundle or DownloadsBundle and returns it only when it reports
 * itself available. It lists nothing and ignores all writes.
 */
package com.ximalaya.reactnative.bundlemanager.source;

import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundle.DownloadsBundle;
import com.ximalaya.reactnative.bundle.ExternalBaseBundle;
import com.ximalaya.reactnative.bundlemanager.BundleSource;
import com.ximalaya.reactnative.utils.Logger2;

import java.util.List;

public class DebugSource implements BundleSource {
    @Override
    public BaseBundle2 getBaseBundle() {
        ExternalBaseBundle baseBundle = new ExternalBaseBundle();
        return baseBundle.isAvailable() ? baseBundle : null;
    }

    @Override
    public List<Bundle2> getBundles() {
        // Returning null keeps this source out of listing paths, so only name lookups reach it.
        return null;
    }

    @Override
    public Bundle2 findBundle(String bundleName) {
        try {
            DownloadsBundle bundle = new DownloadsBundle(bundleName);
            return bundle.isAvailable() ? bundle : null;
        } catch (Exception e) {
            // A failure to build the bundle is logged and treated as not found, so BundleManager
            // falls back to the database.
            Logger2.error(e.getMessage());
        }
        return null;
    }

    @Override
    public void setBaseBundle(BaseBundle2 baseBundle) {}

    @Override
    public boolean saveBundle(Bundle2 bundle) {
        return false;
    }

    @Override
    public void setBundles(List<Bundle2> bundles) {}

    @Override
    public void onBundleUpdated(Bundle2 bundle) {}

    @Override
    public void onBundleRemoved(String bundleName) {}
}
