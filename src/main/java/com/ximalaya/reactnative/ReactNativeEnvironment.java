/*
 * Holds the React Native settings process-wide in static fields, copied once from a
 * ReactNativeConfig by init and read by the rest of the module. Before init, the stored values are
 * null or false, so the production-dependent names and URLs take their debug forms. The production
 * flag switches directory names, bundle folder names and server URLs between the production and
 * debug variants.
 */
package com.ximalaya.reactnative;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.ximalaya.reactnative.utils.AppUtils2;

import java.io.File;

public class ReactNativeEnvironment {

    private static Application application;
    private static File dataDir;
    private static boolean debug;
    private static String appKey;
    private static boolean production;
    private static String dirName;
    private static MetricsProvider metricsProvider;
    private static String channel;
    private static boolean cacheEnabled;
    private static String cachePath;
    private static String soPath;
    private static boolean logEnabled;
    private static HostSelector hostSelector;

    public static void init(ReactNativeConfig config) {

        application = config.application;
        // getDir creates the app-private folder if needed. Its name matches getBundleDirName, for
        // example xmrn_debug when production is false.
        dataDir = application.getDir(config.production ? "xmrn" : "xmrn_debug", Context.MODE_PRIVATE);
        debug = config.debug;
        appKey = config.appKey;
        production = config.production;
        dirName = config.dirName;
        metricsProvider = config.metricsProvider;
        channel = config.channel;
        cacheEnabled = config.cacheEnabled;
        cachePath = config.cachePath;
        soPath = config.soPath;
        logEnabled = config.logEnabled;
        hostSelector = config.hostSelector;
    }

    public static Application getApplication() {
        return application;
    }

    public static File getDataDir() {
        return dataDir;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static String getVersion() {
        return "1.3.1";
    }

    public static String getServerUrl() {
        // A null selector counts as not the production host. Example: selector true and production
        // false gives the test variant of the first host pair.
        boolean isProductionHost = hostSelector != null && hostSelector.isProductionHost();
        if (isProductionHost) {
            // The returned template still holds the bundleType and ts placeholders for the caller
            // to fill.
            return production ? "https://mcd.audioapp.example/dog-portal/check/{$bundleType}/{$ts}" : "https://mcd.test.audioapp.example/dog-portal/check/{$bundleType}/{$ts}";
        }
        return production ? "https://mobile.audioapp.example/dog-portal/check/{$bundleType}/{$ts}" : "https://mobile.test.audioapp.example/dog-portal/check/{$bundleType}/{$ts}";
    }

    public static String getBundleDirName() {
        return production ? "xmrn" : "xmrn_debug";
    }

    public static String getDirName() {
        return dirName;
    }

    public static String getBundlesDirName() {
        return production ? "bundles" : "bundles_debug";
    }

    /**
     * Without a metrics provider, the averages read as 0.
     */
    public static double getAvgLoadTime() {
        return metricsProvider == null ? 0 : metricsProvider.getAvgLoadTime();
    }

    public static double getAvgDownloadTime() {
        return metricsProvider == null ? 0 : metricsProvider.getAvgDownloadTime();
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getChannel() {
        return channel;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static String getCachePath() {
        // An empty or null path is replaced by the default once and kept, so later calls skip the
        // lookup. This needs init to have set the application.
        if(TextUtils.isEmpty(cachePath)) {
            cachePath = AppUtils2.getDefaultCachePath(application);
        }
        return cachePath;
    }

    public static String getSoPath() {
        return soPath;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }
}
