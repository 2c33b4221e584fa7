/*
 * A blob cache response that also carries the decoded result object, so the cached raw bytes and
 * their parsed bean travel together.
 */
package com.ximalaya.ting.android.data.http.impl;

import com.ximalaya.ting.android.cache.impl.BlobCacheResponse;

public class HttpCacheResponse extends BlobCacheResponse {
    private Object bean;

    public HttpCacheResponse(long time, byte[] result, Object bean, Object err) {
        super(time, result, err);
        this.bean = bean;
    }

    public Object getBean() {
        return bean;
    }
}
