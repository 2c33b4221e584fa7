package com.ximalaya.ting.android.xmpushservice.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.ximalaya.ting.android.xmpushservice.XmPushManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The arrival report of one push message. It is saved first and dropped once the push server has
 * taken it; reports still saved at the next start are sent again then.
 */
public class PushStat {

    private static final String PREFS = "xm_push_stat";

    private final Context context;
    private final String msgId;
    private final String provider;
    private final String recSrc;
    private final String recTrack;

    public PushStat(Context context, String msgId, String provider, String recSrc, String recTrack) {
        this.context = context;
        this.msgId = msgId;
        this.provider = provider;
        this.recSrc = recSrc;
        this.recTrack = recTrack;
    }

    /**
     * Sends again, in the background, the reports that were saved and not yet taken.
     */
    public static void init(final Context context) {
        final Map<String, ?> saved = prefs(context).getAll();
        if (saved.isEmpty()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Object value : saved.values()) {
                    try {
                        JSONObject json = new JSONObject(String.valueOf(value));
                        new PushStat(context, json.optString("msgId"), json.optString("provider"),
                                json.optString("recSrc", null), json.optString("recTrack", null)).statReceive();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("msgId", msgId);
        params.put("provider", provider);
        params.put("recSrc", recSrc);
        params.put("recTrack", recTrack);
        return params;
    }

    public void save() {
        prefs(context).edit().putString(String.valueOf(msgId), new JSONObject(params()).toString()).apply();
    }

    /**
     * Reports the arrival (blocking); the saved report is dropped when the server answers.
     */
    public void statReceive() {
        JSONObject result = XmPushManager.getInstance().pushReceive(params());
        if (result != null) prefs(context).edit().remove(String.valueOf(msgId)).apply();
    }
}
