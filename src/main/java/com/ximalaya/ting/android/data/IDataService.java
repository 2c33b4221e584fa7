/*
 * Contract for running requests either with IHandler callbacks or synchronously.
 */
package com.ximalaya.ting.android.data;

public interface IDataService<T extends IRequest, R extends IResponse> {
    void exec(T request, IHandler<T, R> handler);
    void abort(final T request, final IHandler<T, R> handler, boolean await);
    R execSync(T request);
}
