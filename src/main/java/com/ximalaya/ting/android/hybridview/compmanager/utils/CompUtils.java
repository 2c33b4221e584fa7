/*
 * Turns a JSON array string into Component objects with Gson.
 */
package com.ximalaya.ting.android.hybridview.compmanager.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.hybridview.component.Component;

import java.util.List;

public class CompUtils {

    /**
     * Parses a JSON array of components.
     */
    public static List<Component> parseToComponentList(String json) {
        // The anonymous TypeToken subclass keeps the List<Component> element type that erasure
        // would otherwise lose.
        return new Gson().fromJson(json, new TypeToken<List<Component>>() {
        }.getType());
    }
}
