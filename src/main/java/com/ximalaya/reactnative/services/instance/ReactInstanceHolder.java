/*
 * Groups the parts of one React Native instance: its ReactInstanceManager, the MultiBundleLoader
 * that the pool installs as its JS bundle loader, the exception handler that catches native module
 * call exceptions, and the business Bundle2 currently recorded. setBundle keeps these in step by
 * recording the bundle, passing it to the handler and asking the bridge to load it. destroy tears
 * the instance down once it leaves the pool.
 */
package com.ximalaya.reactnative.services.instance;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.MultiBundleLoader;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.error.ReactExceptionHandler;

public class ReactInstanceHolder {

    private ReactInstanceManager reactInstanceManager;
    private MultiBundleLoader bridge;
    private Bundle2 bundle;
    private ReactExceptionHandler exceptionHandler;

    public ReactInstanceHolder(ReactInstanceManager reactInstanceManager, MultiBundleLoader bridge, Bundle2 bundle, ReactExceptionHandler exceptionHandler) {
        this.reactInstanceManager = reactInstanceManager;
        this.bridge = bridge;
        this.bundle = bundle;
        this.exceptionHandler = exceptionHandler;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }

    public Bundle2 getBundle() {
        return bundle;
    }

    /**
     * The base bundle is read from the bridge each time rather than stored, and is null when there
     * is no bridge.
     */
    public BaseBundle2 getBaseBundle() {
        BaseBundle2 baseBundle2 = null;
        if (bridge != null) {
            baseBundle2 = bridge.getBaseBundle();
        }
        return baseBundle2;
    }

    /**
     * The exception handler is always given the new bundle, even null, but the bridge receives
     * only non-null ones. exceptionHandler and bridge must be non-null here or this throws.
     */
    public void setBundle(Bundle2 bundle) {
        this.bundle = bundle;
        exceptionHandler.setBundle(bundle);
        if (bundle != null) {
            bridge.loadBusinessBundle(bundle);
        }
    }

    public void setErrorListener(ReactExceptionHandler.ErrorListener listener) {
        exceptionHandler.setErrorListener(listener);
    }

    /**
     * bridge must be non-null here, as no check is made.
     */
    public void setBridgeListener(MultiBundleLoader.Listener listener) {
        bridge.setListener(listener);
    }

    /**
     * The manager's destroy is posted to the main looper, so it runs on a later main-thread pass,
     * while the bridge is released at once on the calling thread; the bridge is therefore always
     * released before the manager is destroyed.
     */
    public void destroy() {
        if (reactInstanceManager != null) {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            reactInstanceManager.destroy();
                        }
                    });
        }
        if (bridge != null) {
            bridge.release();
        }
    }

}
