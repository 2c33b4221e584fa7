/*
 * Stand-in for the MiPush SDK's MiPushClient. No push server is reached: registerPush gives the
 * device a registration id (kept per app id) and reports it to the app's receiver as MiPush does,
 * with a "register" command result; alias and topic are kept in memory.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";

    private static String alias;
    private static final List<String> topics = new ArrayList<>();

    public static void registerPush(Context context, String appId, String appKey, PushConfiguration configuration) {
        String key = "reg_id_" + appId;
        android.content.SharedPreferences prefs = context.getSharedPreferences("mipush_stand_in", Context.MODE_PRIVATE);
        String regId = prefs.getString(key, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, regId).apply();
        }
        MiPushCommandMessage result = new MiPushCommandMessage(COMMAND_REGISTER, 0, Arrays.asList(regId));
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName()).putExtra(PushMessageReceiver.KEY_COMMAND, result));
    }

    public static void setAlias(Context context, String newAlias, String category) {
        alias = newAlias;
    }

    public static void subscribe(Context context, String topic, String category) {
        if (!topics.contains(topic)) topics.add(topic);
    }
}
