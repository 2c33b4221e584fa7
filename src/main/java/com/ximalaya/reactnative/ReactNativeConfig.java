/*
 * Carries the settings that ReactNativeApi.init passes to ReactNativeEnvironment. It is built
 * through Builder or filled directly through its public fields.
 */
package com.ximalaya.reactnative;

import android.app.Application;

import com.facebook.react.ReactPackage;

import java.util.List;

public class ReactNativeConfig {
    public Application application;
    public List<ReactPackage> packages;
    public boolean debug;
    /**
     * Switches directories, bundle folder names and server URLs in ReactNativeEnvironment between
     * their production and debug forms.
     */
    public boolean production;
    public String dirName;
    public String appKey;
    public MetricsProvider metricsProvider;
    public String channel;
    public boolean cacheEnabled;
    /**
     * When set to an existing directory, ReactNativeApi.init loads native libraries from it ahead
     * of the default sources.
     */
    public String soPath;
    /**
     * Empty or null makes ReactNativeEnvironment fall back to a default cache path on first use.
     */
    public String cachePath;
    public boolean logEnabled;
    /**
     * Null selects the second host pair in ReactNativeEnvironment.getServerUrl.
     */
    public HostSelector hostSelector;

    public static class Builder {
        private Application application;
        private List<ReactPackage> packages;
        private boolean debug;
        private String appKey;
        /**
         * Production and caching default to on. The other flags default to false and references to
         * null.
         */
        private boolean production = true;
        private String dirName;
        private MetricsProvider metricsProvider;
        private String channel;
        private boolean cacheEnabled = true;
        private String soPath;
        private String cachePath;
        private boolean logEnabled;
        private HostSelector hostSelector;

        /**
         * Application, channel and directory name are required up front; the rest is optional.
         */
        public Builder(Application application, String channel, String dirName) {
            this.application = application;
            this.channel = channel;
            this.dirName = dirName;
        }

        public Builder setPackages(List<ReactPackage> packages) {
            this.packages = packages;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setProduction(boolean production) {
            this.production = production;
            return this;
        }

        public Builder setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        /**
         * Fields without a setter here, such as soPath, cachePath, metricsProvider and
         * hostSelector, carry their default null into the config.
         */
        public ReactNativeConfig build() {
            ReactNativeConfig config = new ReactNativeConfig();
            config.application = application;
            config.packages = packages;
            config.debug = debug;
            config.appKey = appKey;
            config.production = production;
            config.dirName = dirName;
            config.metricsProvider = metricsProvider;
            config.channel = channel;
            config.cacheEnabled = cacheEnabled;
            config.soPath = soPath;
            config.cachePath = cachePath;
            config.logEnabled = logEnabled;
            config.hostSelector = hostSelector;
            return config;
        }
    }

}
