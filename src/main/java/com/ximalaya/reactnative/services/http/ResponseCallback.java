package com.ximalaya.reactnative.services.http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ResponseCallback implements Callback {

    private RequestCallback listener;
    private Class<?> responseClass;

    public ResponseCallback(RequestCallback listener, Class<?> responseClass) {
        this.listener = listener;
        this.responseClass = responseClass;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.onFailure(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response == null) {
            listener.onFailure(new Exception("no response"));
            return;
        }
        // An exception thrown by onResponse itself also lands here, so the listener may then see
        // both onResponse and onFailure for one response.
        try {
            HttpResponse httpResponse = new HttpResponse(response, responseClass);
            listener.onResponse(httpResponse);
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }
}
