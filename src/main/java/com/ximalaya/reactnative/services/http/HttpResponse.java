package com.ximalaya.reactnative.services.http;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Status and body of a finished response. The body is the text, or, with a response class, the
 * text parsed into it.
 */
public class HttpResponse {
    private final int statusCode;
    private final Object body;

    public HttpResponse(Response response, Class<?> responseClass) throws IOException {
        statusCode = response.code();
        ResponseBody responseBody = response.body();
        String text = responseBody == null ? null : responseBody.string();
        body = responseClass == null || text == null ? text : new Gson().fromJson(text, responseClass);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Object getBody() {
        return body;
    }
}
