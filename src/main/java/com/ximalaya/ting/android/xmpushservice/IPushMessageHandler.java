package com.ximalaya.ting.android.xmpushservice;

/**
 * Opens what a clicked push message points at (its url).
 */
public interface IPushMessageHandler {
    void handlePushMessage(String url);
}
