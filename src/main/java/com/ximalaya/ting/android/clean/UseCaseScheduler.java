/*
 * Declares how use-case work is run and how its result or error reaches a UseCaseCallback. execute
 * takes a Runnable; the paired notify and error methods deliver either normally or, per their
 * comments, on the current thread.
 */
package com.ximalaya.ting.android.clean;

/**
 *  执行 UseCase 的调用者的接口
 */
public interface UseCaseScheduler {

    void execute(Runnable runnable);

    <V extends UseCase.ResponseValue> void notifyResponse(final V response,
            final UseCase.UseCaseCallback<V> useCaseCallback);

    /*
     *  返回错误的回调
     */
    <V extends UseCase.ResponseValue> void onError(final UseCase.UseCaseCallback<V> useCaseCallback,
                                                   Exception e);
    /*
     *  在当前线程返回错误的回调
     */
     <V extends UseCase.ResponseValue> void onErrorInThread(final UseCase.UseCaseCallback<V> useCaseCallback,
                                                            Exception e);
    /*
     * 在当前线程返回数据的回调
     */
    <V extends UseCase.ResponseValue> void notifyResponseInThread(final V response,
                                                                  final UseCase.UseCaseCallback<V> useCaseCallback);
}
