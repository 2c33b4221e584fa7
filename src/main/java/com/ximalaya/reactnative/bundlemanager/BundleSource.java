package com.ximalaya.reactnative.bundlemanager;

import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.source.BundleStoreException;

import java.util.List;

/**
 * One place bundles are known from: assets, the database, the remote config or the debug folder.
 */
public interface BundleSource {
    BaseBundle2 getBaseBundle();

    List<Bundle2> getBundles();

    Bundle2 findBundle(String bundleName);

    void setBaseBundle(BaseBundle2 baseBundle);

    void setBundles(List<Bundle2> bundles);

    boolean saveBundle(Bundle2 bundle) throws BundleStoreException;

    void onBundleUpdated(Bundle2 bundle);

    void onBundleRemoved(String bundleName);
}
