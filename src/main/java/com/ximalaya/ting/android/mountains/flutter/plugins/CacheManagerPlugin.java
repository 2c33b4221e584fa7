/*
 * Serves the XMCacheManager channel: with an activity attached, it clears the cache, reports its
 * size, or loads an image by URL and returns it as bytes. Clearing and sizing run on the calling
 * thread and turn exceptions into errors. Bitmap loading runs on its own thread and posts the
 * reply back through the inherited looper handler.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.graphics.Bitmap;

import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.utils.CacheUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class CacheManagerPlugin extends XMMethodChannel.XMMethodCallHandler{


    public static final String NAME = "XMCacheManager";

    public CacheManagerPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void realMethodCall(MethodCall call, MethodChannel.Result result) {

        if(registrar.activity() == null){
            result.error("error", "registrar.activity() == null", null);
            return;
        }

        switch (call.method) {
            case "clearCache":
                clearCache(result);
                break;
            case "getCacheSize":
                getCacheSize(result);
                break;
            case "requestBitmapByUrl":
                requestBitmapByUrl(call,result);
                break;
            default:
                result.notImplemented();
                break;
        }

    }

    private void requestBitmapByUrl(MethodCall call, MethodChannel.Result result) {
        // The url argument is used as given; when it is absent, null is passed on.
        final String url = call.argument("url");
        final Map map = new HashMap<String, byte[]>();
        // A new thread per request keeps the bitmap fetch and encoding off the calling thread.
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    Bitmap bitmap = CacheUtils.getBitmapByUrl(url, registrar.context());
                    if(bitmap != null){
                        byte[] bytes = CacheUtils.bitmap2Bytes(bitmap);
                        map.put("bitmapArray",bytes);
                    }else {
                        // A missing bitmap still answers success, with an empty array under the
                        // same key, so Flutter always receives bytes.
                        map.put("bitmapArray", new byte[]{});
                    }
                    // Replies go through mLooperHandler instead of being sent from the worker
                    // thread.
                    mLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            result.success(map);
                        }
                    });
                } catch (Exception e) {
                    mLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Here the exception message is the error code and the message is
                            // empty.
                            result.error(e.getMessage(), "", null);
                        }
                    });
                }
            }
        }.start();

    }


    private void clearCache(MethodChannel.Result result){
        try {
            CacheUtils.clearCache();
            result.success(null);
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }

    private void getCacheSize(MethodChannel.Result result) {
        try {
            // Whatever CacheUtils reports is sent back unchanged.
            result.success(CacheUtils.getCacheSize());
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }

}
