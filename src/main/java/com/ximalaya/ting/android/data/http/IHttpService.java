/*
 * An HTTP data service over IHttpRequest and IHttpResponse that can also be closed, report network
 * info, and run a request with its handler on a thread.
 */
package com.ximalaya.ting.android.data.http;

import com.ximalaya.ting.android.data.IDataService;
import com.ximalaya.ting.android.data.IHandler;
import com.ximalaya.ting.android.data.http.utils.NetworkInfoHelper;

public interface IHttpService extends IDataService<IHttpRequest, IHttpResponse> {
    void close();

    NetworkInfoHelper networkInfo();

    void execInThread(IHttpRequest request, IHandler<IHttpRequest, IHttpResponse> source);
}
