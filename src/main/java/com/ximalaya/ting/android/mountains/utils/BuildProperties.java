package com.ximalaya.ting.android.mountains.utils;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Facts read from the system build properties.
 */
public class BuildProperties {

    private static String get(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the system is MIUI: it sets a MIUI version name. */
    public static boolean isMIUI() {
        return !TextUtils.isEmpty(get("ro.miui.ui.version.name"));
    }
}
