package com.ximalaya.ting.android.cache;

import com.ximalaya.ting.android.data.IResponse;

/**
 * A cached value with the time it was stored.
 */
public interface ICacheResponse extends IResponse {
    long time();
}
