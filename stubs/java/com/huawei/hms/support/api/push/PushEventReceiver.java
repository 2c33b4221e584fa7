/*
 * Stand-in for the HMS push SDK's PushEventReceiver (com.huawei.hms.support.api.push), which no
 * registry serves: no HMS channel exists here, so it ignores the broadcasts.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
