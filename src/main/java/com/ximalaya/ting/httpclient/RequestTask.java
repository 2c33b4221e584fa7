package com.ximalaya.ting.httpclient;

/**
 * One callback of a request, posted to the request's dispatcher.
 */
public class RequestTask implements Runnable {
    public final HttpRequest2 request;
    private final Runnable runnable;

    public RequestTask(HttpRequest2 request, Runnable runnable) {
        this.request = request;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
