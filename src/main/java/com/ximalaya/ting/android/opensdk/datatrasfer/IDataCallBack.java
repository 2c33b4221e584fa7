package com.ximalaya.ting.android.opensdk.datatrasfer;

/**
 * Result of an asynchronous data request.
 */
public interface IDataCallBack<T> {

    void onSuccess(T object);

    void onError(int code, String message);
}
