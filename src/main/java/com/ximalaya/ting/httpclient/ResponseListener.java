/*
 * Base class for a request's receiver. Callers fill in the request, status code, headers, body and
 * parsed data through the setters, then call the dispatch methods, which forward to overridable
 * hooks. Only onSuccess, onFailure and onError must be implemented.
 */
package com.ximalaya.ting.httpclient;

import java.util.Map;

/**
 * Receives one request's outcome. The type arguments give the classes that a success body and a
 * failure body are parsed into; without them both stay strings. A cached answer arrives through
 * onCache, which by default hands it to onSuccess.
 */
public abstract class ResponseListener<T, E> {

    protected HttpRequest2 request;
    protected Map<String, String> headers;
    protected String responseBody;
    protected int responseCode;
    protected Object successData;
    protected Object failureData;
    protected Exception exception;
    public boolean cached;

    public void setRequest(HttpRequest2 request) {
        this.request = request;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public boolean isSuccessful() {
        // Only a 2xx code counts: 204 is successful, while 304 and 404 are not.
        return responseCode >= 200 && responseCode < 300;
    }

    public void setSuccessData(Object successData) {
        this.successData = successData;
    }

    public void setFailureData(Object failureData) {
        this.failureData = failureData;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void dispatchOnCreate() {
        onCreate();
    }

    public void dispatchOnStart() {
        onStart();
    }

    public void dispatchOnCache(int code, Object data) {
        // The cast is unchecked because of erasure, so data of the wrong type fails with a
        // ClassCastException only once it reaches a subclass's typed hook, not here.
        onCache(code, (T) data);
    }

    public void dispatchOnSuccess(int code, Object data) {
        onSuccess(code, (T) data);
    }

    public void dispatchOnFailure(int code, Object data) {
        onFailure(code, (E) data);
    }

    public void dispatchOnError(Exception e) {
        onError(e);
    }

    public void dispatchOnFinal() {
        onFinal();
    }

    protected void onCreate() {
    }

    protected void onStart() {
    }

    protected void onCache(int code, T data) {
        // Cached answers go through onSuccess unless a subclass overrides this hook to tell them
        // apart.
        onSuccess(code, data);
    }

    protected abstract void onSuccess(int code, T data);

    protected abstract void onFailure(int code, E data);

    protected abstract void onError(Exception e);

    protected void onFinal() {
    }
}
