package com.ximalaya.ting.android.xmpushservice;

/**
 * Makes the app's push handler for each push event.
 */
public interface IPushMessageReceiverFactory {
    IXmPushReceiver newPushMessageReceiver();
}
