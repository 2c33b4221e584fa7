/*
 * Delivers a request's outcome: either the data, or an error code with a message.
 */
package com.ximalaya.ting.android.mountains.base;

public interface IGetDataCallBack<T> {
    void onSuccess(T data);
    void onError(int code, String message);
}
