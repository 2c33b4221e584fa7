package com.ximalaya.ting.android.xmpushservice.model;

/**
 * The vendor channel MiPush registered through (its second register argument, JSON).
 */
public class XiaomiThirdSdkModel {
    public String brand;
    public String token;
}
