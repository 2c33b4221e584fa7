/*
 * Stand-in for the in-house React Native build's multi-bundle loader (a fork-only JSBundleLoader):
 * an instance first loads the shared base bundle, and later one business bundle on top of it.
 * Without a JS engine, loading a bundle means reading its file; once both are in, the listener
 * is told that the app can start.
 */
package com.facebook.react.bridge;

import com.ximalaya.reactnative.ReactNativeEnvironment;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MultiBundleLoader extends JSBundleLoader {

    public interface Listener {
        /** The base and the business bundle are loaded: the app can be started. */
        void onBundleReady();
    }

    private static final String ASSETS_PREFIX = "assets://";

    private BaseBundle2 baseBundle;
    private Bundle2 businessBundle;
    private Bundle2 loadedBusinessBundle;
    private CatalystInstance instance;
    private Listener listener;

    @Override
    public synchronized String loadScript(CatalystInstance instance) {
        this.instance = instance;
        baseBundle = BundleManager.getInstance().getBaseBundle();
        if (baseBundle == null) {
            throw new RuntimeException("no base bundle available");
        }
        read(baseBundle.getFilePath());
        instance.loadScriptFromFile(baseBundle.getFilePath(), baseBundle.getFilePath());
        loadPendingBusinessBundle();
        return baseBundle.getFilePath();
    }

    public synchronized BaseBundle2 getBaseBundle() {
        return baseBundle;
    }

    public synchronized void loadBusinessBundle(Bundle2 bundle) {
        businessBundle = bundle;
        loadPendingBusinessBundle();
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
        notifyReady();
    }

    public synchronized void release() {
        listener = null;
        instance = null;
    }

    private void loadPendingBusinessBundle() {
        if (instance == null || businessBundle == null || businessBundle.isSameBundle(loadedBusinessBundle)) {
            return;
        }
        try {
            read(businessBundle.getFilePath());
            instance.loadScriptFromFile(businessBundle.getFilePath(), businessBundle.getFilePath());
            loadedBusinessBundle = businessBundle;
            notifyReady();
        } catch (RuntimeException e) {
            instance.handleException(e);
        }
    }

    private void notifyReady() {
        if (listener != null && loadedBusinessBundle != null) {
            Listener ready = listener;
            listener = null;
            ready.onBundleReady();
        }
    }

    private static void read(String path) {
        try (InputStream in = path.startsWith(ASSETS_PREFIX)
                ? ReactNativeEnvironment.getApplication().getAssets().open(path.substring(ASSETS_PREFIX.length()))
                : new FileInputStream(new File(path))) {
            byte[] buffer = new byte[8192];
            while (in.read(buffer) != -1) {
                // reading is all that loading does without a JS engine
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to load script " + path, e);
        }
    }
}
