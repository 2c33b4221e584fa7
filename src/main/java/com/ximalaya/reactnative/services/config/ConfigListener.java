package com.ximalaya.reactnative.services.config;

import com.google.gson.JsonElement;

/**
 * Told when the value under a config key changes; either side may be null.
 */
public interface ConfigListener {
    void onConfigChanged(JsonElement oldValue, JsonElement newValue);
}
