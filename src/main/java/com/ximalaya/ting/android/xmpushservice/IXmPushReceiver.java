package com.ximalaya.ting.android.xmpushservice;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

/**
 * The app's handler of push events; a method returning true has handled the event, so the
 * default handling is skipped.
 */
public interface IXmPushReceiver {

    void onReceivePassThroughMessage(Context context, MiPushMessage message);

    boolean onNotificationMessageClicked(Context context, MiPushMessage message);

    boolean onNotificationMessageArrived(Context context, MiPushMessage message);

    void onCommandResult(Context context, MiPushCommandMessage message);

    boolean onReceiveRegisterResult(Context context, MiPushCommandMessage message);
}
