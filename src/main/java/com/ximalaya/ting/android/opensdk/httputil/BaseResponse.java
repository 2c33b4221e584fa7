package com.ximalaya.ting.android.opensdk.httputil;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Turns an open-platform answer into its model.
 */
public class BaseResponse {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }

    /**
     * The body parsed as the given type; an empty body or bad JSON throws.
     */
    public static Object getResponseBodyStringToObject(Type type, String body) throws XimalayaException {
        if (body == null || body.trim().isEmpty()) {
            throw new XimalayaException(XimalayaException.PARSE_JSON_ERROR, "empty response");
        }
        try {
            return GSON.fromJson(body, type);
        } catch (JsonParseException e) {
            throw new XimalayaException(XimalayaException.PARSE_JSON_ERROR, "parse response error: " + e.getMessage());
        }
    }
}
