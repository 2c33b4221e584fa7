/*
 * No-op IXmPushReceiver that an app can subclass, overriding only the events it handles.
 */
package com.ximalaya.ting.android.xmpushservice;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

/**
 * A push handler that handles nothing itself, so every event gets the default handling.
 */
public class BaseXmPushReceiver implements IXmPushReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    /**
     * Each boolean method here returns false, which leaves the event to the default handling; the
     * void methods have no return value with which to claim an event.
     */
    @Override
    public boolean onNotificationMessageClicked(Context context, MiPushMessage message) {
        return false;
    }

    @Override
    public boolean onNotificationMessageArrived(Context context, MiPushMessage message) {
        return false;
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    @Override
    public boolean onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        return false;
    }
}
