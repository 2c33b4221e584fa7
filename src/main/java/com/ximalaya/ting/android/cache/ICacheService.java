package com.ximalaya.ting.android.cache;

import com.ximalaya.ting.android.data.IDataService;
import com.ximalaya.ting.android.data.IRequest;

/**
 * A store of values keyed by request; reads come back as ICacheResponse.
 */
public interface ICacheService extends IDataService<IRequest, ICacheResponse> {
    Object get(IRequest request);

    long getTime(IRequest request);

    long size();

    boolean put(IRequest request, Object response, long time);

    boolean touch(IRequest request, long time);

    void remove(IRequest request);

    void clear();

    void close();
}
