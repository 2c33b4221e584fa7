/*
 * Reports an asynchronous JS SDK result: the value, or a failure code and message.
 */
package com.ximalaya.ting.android.hybridview;

public interface IJsSdkCallback<T> {
    void onSuccess(T result);

    void onFail(int code, String msg);
}
