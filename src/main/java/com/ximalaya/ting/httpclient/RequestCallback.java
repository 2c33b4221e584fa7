package com.ximalaya.ting.httpclient;

import java.io.IOException;

/**
 * Told of a request's network failure before its listener; cancelled when a newer failure of the
 * same request replaces it.
 */
public interface RequestCallback {
    void onFailure(ApiClient client, HttpRequest2 request, IOException e);

    void cancel();
}
