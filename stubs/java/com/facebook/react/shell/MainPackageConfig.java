/* Stand-in for React Native's Java host surface (its bridge is native and cannot load on the JVM). */
package com.facebook.react.shell;

public class MainPackageConfig {
    private final boolean useFrescoMemoryCache;

    private MainPackageConfig(Builder builder) {
        useFrescoMemoryCache = builder.useFrescoMemoryCache;
    }

    /** In-house build only: whether images may use Fresco's memory cache. */
    public boolean useFrescoMemoryCache() {
        return useFrescoMemoryCache;
    }

    public static class Builder {
        private boolean useFrescoMemoryCache = true;

        public Builder setUseFrescoMemoryCache(boolean useFrescoMemoryCache) {
            this.useFrescoMemoryCache = useFrescoMemoryCache;
            return this;
        }

        public MainPackageConfig build() {
            return new MainPackageConfig(this);
        }
    }
}
