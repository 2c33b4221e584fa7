/*
 * Stand-in for the MiPush vendor bridge's FTOSPushMessageReceiver (com.xiaomi.assemble.control), which no registry
 * serves: it receives a vendor channel's broadcasts; no vendor channel exists here, so it
 * ignores them.
 */
package com.xiaomi.assemble.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FTOSPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
