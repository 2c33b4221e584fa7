/*
 * Reports whether the app runs on an emulator by checking system properties first and then fields
 * of Build. Both checks are combined in isEmulator, which returns true on the first positive
 * result. An exception while reading the properties ends the check with false, before the Build
 * fields are tested.
 */
package com.ximalaya.ting.android.xmutil;

import android.os.Build;

import java.lang.reflect.Method;

public class EmulatorUtil {
    /**
     * Reaches the framework's SystemProperties class by reflection; the receiver passed to invoke
     * is ignored because get is static.
     */
    private static String getSystemProperty(String key) throws Exception {
        Class clazz = Class.forName("android.os.SystemProperties");
        Method method = clazz.getMethod("get", String.class);
        return (String) method.invoke(clazz, key);
    }

    private static boolean isSystemPropertyEmulator() throws Exception {
        // 三项属性都会读取，再合并判断
        boolean hardwareGoldfish = getSystemProperty("ro.hardware").contains("goldfish");
        boolean kernelQemu = "1".equals(getSystemProperty("ro.kernel.qemu"));
        boolean modelSdk = getSystemProperty("ro.product.model").equals("sdk");
        return hardwareGoldfish || kernelQemu || modelSdk;
    }

    private static boolean checkBuildIsEmulator() throws Exception {
        // Each test matches a substring or a whole value in a Build field; any one match is
        // enough.
        if (Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.equalsIgnoreCase("sdk")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")) {
            return true;
        }
        if (Build.MANUFACTURER.contains("Genymotion")) {
            return true;
        }
        if (Build.PRODUCT.contains("google_sdk")) {
            return true;
        }
        if (Build.HARDWARE.equalsIgnoreCase("goldfish")) {
            return true;
        }
        if (Build.BRAND.equalsIgnoreCase("generic")) {
            return true;
        }
        return false;
    }

    public static boolean isEmulator() {
        try {
            if (isSystemPropertyEmulator()) return true;
            // Only reached when the property check returns false without throwing.
            return checkBuildIsEmulator();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
