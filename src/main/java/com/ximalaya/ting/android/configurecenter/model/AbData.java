package com.ximalaya.ting.android.configurecenter.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.configurecenter.base.ICreateSignature;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A/B answers, in the same envelope as the config answers: {"ret": 0, "signature": S,
 * "json": J} where S signs {"json": J} and J is the JSON array of plans.
 */
public class AbData {

    public static List<Plan> parseAbSyncData(String json, ICreateSignature signature) {
        return parseAbData(json, signature);
    }

    /** The plans of a verified answer, or null for a refused, unsigned or malformed one. */
    public static List<Plan> parseAbData(String json, ICreateSignature signature) {
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.getInt("ret") != 0) return null;
            String data = obj.getString("json");
            Map<String, String> signed = new HashMap<>();
            signed.put("json", data);
            String sign = signature.createSignature(signed);
            if (!obj.getString("signature").equals(sign)) return null;
            List<Plan> plans = new Gson().fromJson(data, new TypeToken<List<Plan>>() {
            }.getType());
            if (plans != null) {
                for (Plan plan : plans) {
                    if (plan.id > Plan.MAX_ID) Plan.MAX_ID = plan.id;
                }
            }
            return plans;
        } catch (Exception e) {
            return null;
        }
    }
}
