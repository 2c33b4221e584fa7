package com.ximalaya.reactnative;

/**
 * Progress callbacks for one bundle operation, framed by onStart and onFinish.
 */
public interface BundleListener {

    void onStart();

    void onProgress(int progress);

    void onFinish();
}
