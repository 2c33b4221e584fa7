/*
 * Callbacks reporting a request's start, progress as current of total, success or failure.
 */
package com.ximalaya.ting.android.data;

public interface IHandler<T extends IRequest, R extends IResponse> {
    void onStart(final T request);
    void onProgress(T request, long current, long total);
    void onFinish(T request, R response);
    void onFailed(T request, R response);
}
