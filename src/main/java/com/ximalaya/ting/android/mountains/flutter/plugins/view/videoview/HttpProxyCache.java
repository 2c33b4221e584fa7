package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import com.danikula.videocache.f;
import com.ximalaya.ting.android.mountains.MainApplication;

public class HttpProxyCache {

    private static HttpProxyCache instance;
    private f proxy;

    private HttpProxyCache() {
    }

    public static HttpProxyCache getInstance() {
        // Created lazily on first use and reused by every later call.
        if (null == instance) {
            instance = new HttpProxyCache();
        }
        return instance;
    }

    public f getProxy() {
        // Built on first request, and the same proxy is returned afterwards.
        if (null == proxy) {
            proxy = newProxy();
        }
        return proxy;
    }

    private f newProxy() {
        f proxy = new f.a(MainApplication.getInstance())
                .a(536870912L)
                .a(10)
                .a();
        return proxy;
    }
}
