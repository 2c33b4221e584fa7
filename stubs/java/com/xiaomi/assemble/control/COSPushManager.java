/*
 * Stand-in for the MiPush vendor bridge's COSPushManager: the OPPO channel's app key and secret.
 */
package com.xiaomi.assemble.control;

public class COSPushManager {
    public static String mAppKey;
    public static String mAppSecret;
}
