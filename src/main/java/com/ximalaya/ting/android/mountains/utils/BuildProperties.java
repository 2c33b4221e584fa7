package com.ximalaya.ting.android.mountains.utils;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Reads the system build properties.
 */
public class BuildProperties {

    /** Whether the system is MIUI, which sets ro.miui.ui.version.name. */
    public static boolean isMIUI() {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return !TextUtils.isEmpty((String) get.invoke(null, "ro.miui.ui.version.name"));
        } catch (Exception e) {
            return false;
        }
    }
}
