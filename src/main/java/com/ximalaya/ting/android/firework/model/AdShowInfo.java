package com.ximalaya.ting.android.firework.model;

/** A row of the ad show history: which ad, when, its resource and destination. */
public class AdShowInfo {
    public int adId;
    public long showTime;
    public String resMd5;
    public String destUrl;
    public int resType;
}
