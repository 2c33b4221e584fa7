package com.ximalaya.reactnative;

/**
 * Progress callbacks for one bundle load: onProgress while loading, then onLoadFinished or
 * onLoadFailed.
 */
public interface BundleListener {

    void onLoadFinished();

    void onProgress(int progress);

    void onLoadFailed();
}
