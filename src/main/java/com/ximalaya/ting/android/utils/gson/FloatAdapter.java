package com.ximalaya.ting.android.utils.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a Float leniently: an empty string, null or text that is not a number gives null instead
 * of failing the whole parse.
 */
public class FloatAdapter implements JsonDeserializer<Float> {
    @Override
    public Float deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            return json.getAsFloat();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
