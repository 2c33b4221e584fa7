/*
 * Starts the React Native runtime from a ReactNativeConfig. init stores the config in
 * ReactNativeEnvironment first, because the constructor reads the application from it to register
 * the activity monitor. The constructor then syncs bundled assets and refreshes server bundles.
 * Native libraries load next, and instance warm-up is posted to the main thread.
 */
package com.ximalaya.reactnative;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.services.ActivityLifecycleMonitor;
import com.ximalaya.reactnative.services.CustomFontProvider;
import com.ximalaya.reactnative.services.instance.ReactInstanceHub;
import com.ximalaya.reactnative.utils.ErrorReporter;
import com.ximalaya.reactnative.utils.Logger2;

import java.io.File;
import java.util.List;

public class ReactNativeApi {

    private static ReactNativeApi instance;

    private ReactNativeApi(ReactNativeConfig config) {
        reactPackages = config.packages;
        ReactNativeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityLifecycleMonitor.getInstance());
        BundleManager.getInstance().syncAssetBundles();
        BundleManager.getInstance().refreshServerBundles();
    }

    public static void init(ReactNativeConfig config) {
        ReactNativeEnvironment.init(config);
        instance = new ReactNativeApi(config);
        // The font provider is set before posting, so it is in place when the deferred warm-up
        // runs.
        com.facebook.react.views.text.ReactFontManager.getInstance().setTypefaceProvider(CustomFontProvider.getInstance());
        SoLoader.init(config.application, false);
        if (config.soPath != null) {
            File file = new File(config.soPath);
            if (file.exists()) {
                try {
                    // Prepending puts libraries in soPath ahead of the default sources. A failure
                    // is only reported, and loading continues.
                    SoLoader.prependSoSource(new com.facebook.soloader.DirectorySoSource(file, 1));
                } catch (Throwable e) {
                    ErrorReporter.report("loadBundleException", e);
                }
            }
        }
        // Load failures here are printed and ignored, so init still returns normally.
        try {
            SoLoader.loadLibrary("reactnativejni");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            SoLoader.loadLibrary("fb");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Posting defers warm-up until the main looper takes it, even when init itself runs on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ReactInstanceHub.getInstance().warmUp();
            }
        });
    }

    private List<ReactPackage> reactPackages;

    public static List<ReactPackage> getReactPackages() {
        if (instance == null) {
            Logger2.log("XMReactNativeApi need to be init first");
        }

        return instance.reactPackages;
    }

    public static void refreshBundles() {
        BundleManager.getInstance().refreshServerBundles();
    }
}
