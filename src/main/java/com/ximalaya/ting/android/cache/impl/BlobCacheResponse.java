package com.ximalaya.ting.android.cache.impl;

import com.ximalaya.ting.android.cache.ICacheResponse;

/**
 * Stored bytes and their time; a miss has null bytes.
 */
public class BlobCacheResponse extends BasicResponse implements ICacheResponse {
    private final long time;

    public BlobCacheResponse(long time, byte[] result, Object err) {
        super(result, err);
        this.time = time;
    }

    @Override
    public long time() {
        return time;
    }
}
