/*
 * Global debug flag that JsSdkBridge checks before writing its verbose call and callback logs.
 */
package com.ximalaya.ting.android.hybridview;

public class JsSdkEnv {

    private static boolean isDebug;

    public static void setDebug(boolean debug) {
        JsSdkEnv.isDebug = debug;
    }

    public static boolean isDebug() {
        return  JsSdkEnv.isDebug;
    }
}
