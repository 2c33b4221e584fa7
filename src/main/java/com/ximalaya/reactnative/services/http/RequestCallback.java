/*
 * Receives one request's outcome: the exception on failure, or the finished response.
 */
package com.ximalaya.reactnative.services.http;

public interface RequestCallback {
    void onFailure(Exception e);

    void onResponse(HttpResponse response);
}
