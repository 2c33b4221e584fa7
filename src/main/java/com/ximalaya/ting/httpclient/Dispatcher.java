package com.ximalaya.ting.httpclient;

/**
 * Runs a request's callbacks on the thread it stands for, in the order they are posted.
 */
public interface Dispatcher {
    void post(RequestTask task);
}
