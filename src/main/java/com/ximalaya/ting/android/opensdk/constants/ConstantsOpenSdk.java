package com.ximalaya.ting.android.opensdk.constants;

/**
 * Build-wide switches of the open platform SDK.
 */
public class ConstantsOpenSdk {
    /**
     * Debug build: allows local test pages and extra logging.
     */
    public static boolean isDebug = false;
}
