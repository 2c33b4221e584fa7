/*
 * Process-wide singleton that turns bundle names into Bundle2 objects through BundleManager and
 * forwards them to one ReactInstancePool capped at 5 listed instances. Callers warm up a spare,
 * prepare a bundle ahead of use, acquire a holder, and later recycle it, destroy it, or trim after
 * local bundles change.
 */
package com.ximalaya.reactnative.services.instance;

import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleManager;

public class ReactInstanceHub {

    private ReactInstancePool pool;

    private ReactInstanceHub() {
        pool = new ReactInstancePool(5);
    }

    public static ReactInstanceHub getInstance() {
        return ReactInstanceHubHolder.INSTANCE;
    }

    public void warmUp() {
        pool.ensureSpare();
    }

    /**
     * An unknown name gives a null bundle, which the pool treats as a request to warm the spare.
     * Only an available bundle is cached.
     */
    public void prepareBundle(String bundleName) {
        Bundle2 bundle = BundleManager.getInstance().findBundle(bundleName);
        if (bundle != null && bundle.isAvailable()) {
            BundleManager.getInstance().cacheBundle(bundle);
        }
        pool.prepare(bundle);
    }

    /**
     * With an unknown name the pool returns the spare, or a newly created holder, with no bundle
     * set.
     */
    public ReactInstanceHolder acquireBundle(String bundleName) {
        Bundle2 bundle = BundleManager.getInstance().findBundle(bundleName);
        return pool.take(bundle);
    }

    public void recycleInstance(ReactInstanceHolder holder) {
        pool.release(holder);
    }

    public void trim() {
        pool.trim();
    }

    public void destroyInstance(ReactInstanceHolder holder) {
        pool.destroyHolder(holder);
    }


    private static class ReactInstanceHubHolder {
        private static final ReactInstanceHub INSTANCE = new ReactInstanceHub();
    }
}
