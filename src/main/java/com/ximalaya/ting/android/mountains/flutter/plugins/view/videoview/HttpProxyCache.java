/*
 * Gives the app one shared HttpProxyCacheServer. getInstance() creates the holder on the first
 * call, and getProxy() builds the server on first use; later calls return the same objects.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import com.danikula.videocache.HttpProxyCacheServer;
import com.ximalaya.ting.android.mountains.MainApplication;

public class HttpProxyCache {

    private static HttpProxyCache instance;
    private HttpProxyCacheServer proxy;

    private HttpProxyCache() {
    }

    public static HttpProxyCache getInstance() {
        if (null == instance) {
            instance = new HttpProxyCache();
        }
        return instance;
    }

    public HttpProxyCacheServer getProxy() {
        if (null == proxy) {
            proxy = newProxy();
        }
        return proxy;
    }

    /**
     * Bound to the application context, with at most 536870912 bytes (512 MiB) and 10 files in the
     * cache.
     */
    private HttpProxyCacheServer newProxy() {
        return new HttpProxyCacheServer.Builder(MainApplication.getInstance())
                .maxCacheSize(536870912L)
                .maxCacheFilesCount(10)
                .build();
    }
}
