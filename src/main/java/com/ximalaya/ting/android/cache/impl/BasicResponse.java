/*
 * Holds a result and an error exactly as passed in; nothing is checked, and either may be null.
 */
package com.ximalaya.ting.android.cache.impl;

import com.ximalaya.ting.android.data.IResponse;

public class BasicResponse implements IResponse {
    private final Object result;
    private final Object error;

    public BasicResponse(Object result, Object error) {
        this.result = result;
        this.error = error;
    }

    @Override
    public Object result() {
        return result;
    }

    @Override
    public Object error() {
        return error;
    }
}
