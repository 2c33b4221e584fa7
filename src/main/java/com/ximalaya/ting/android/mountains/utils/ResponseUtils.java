/*
 * Decodes a JSON reply holding "code", "msg" and "data". Code 0 maps the "data" text to clazz with
 * Gson and calls onSuccess. Any other code calls onFail with that code and msg.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONObject;

public class ResponseUtils {

    public static <T> void handleResponse(String body, Class<T> clazz, IHandleCallback<T> callback) {
        try {
            if (TextUtils.isEmpty(body)) {
                callback.onFail(-1, "body is empty");
                return;
            }

            JSONObject jsonObject = new JSONObject(body);
            // optInt returns 0 when "code" is absent, so a body without a code is treated as
            // success.
            int code = jsonObject.optInt("code");
            String msg = jsonObject.optString("msg");
            if (code == 0) {
                String json = jsonObject.optString("data");
                T data = new Gson().fromJson(json, clazz);
                callback.onSuccess(data);
            } else {
                callback.onFail(code, msg);
            }

        } catch (Exception e) {
            // Also reached when onSuccess itself throws, because the callback runs inside the try.
            callback.onFail(-1, e.getMessage());
        }
    }

    public interface IHandleCallback<T> {
        void onSuccess(T data);

        void onFail(int code, String msg);
    }
}
