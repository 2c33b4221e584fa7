package com.ximalaya.ting.android.opensdk.datatrasfer;

/**
 * The answer of one open-platform request: its model, or an error code and message.
 */
public interface IDataCallBack<T> {
    void onSuccess(T object);

    void onError(int code, String message);
}
