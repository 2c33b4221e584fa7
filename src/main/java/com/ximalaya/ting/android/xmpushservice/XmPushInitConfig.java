package com.ximalaya.ting.android.xmpushservice;

/**
 * What push registration and the bind report need: vendor app ids and keys, and the device, app
 * and user facts sent with the bind.
 */
public class XmPushInitConfig {
    public long xiaomiAppId;
    public String xiaomiAppKey;
    public String oppoAppKey;
    public String oppoAppSecret;
    public String deviceToken;
    public String version;
    public String packageName;
    public String channel;
    public String manufacturer;
    public boolean isOpenPush = true;
    public long uid;
    /** XmPushConstants.ENV_TYPE_ONLINE or ENV_TYPE_TEST. */
    public int envType = XmPushConstants.ENV_TYPE_ONLINE;
}
