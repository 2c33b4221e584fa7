package com.ximalaya.ting.android.shareservice;

/**
 * Titles (n*) and icon resource ids (r*) that replace the built-in ones of the share targets;
 * a null title or an id of zero keeps the built-in value.
 */
public class ResOfferConfig {

    private String nWeixinCircle, nWeixin, nSina, nQQ, nQQZone;
    private int rWeixinCircle, rWeixin, rSina, rQQ, rQQZone;

    public String getnWeixinCircle() { return nWeixinCircle; }
    public int getrWeixinCircle() { return rWeixinCircle; }
    public String getnWeixin() { return nWeixin; }
    public int getrWeixin() { return rWeixin; }
    public String getnSina() { return nSina; }
    public int getrSina() { return rSina; }
    public String getnQQ() { return nQQ; }
    public int getrQQ() { return rQQ; }
    public String getnQQZone() { return nQQZone; }
    public int getrQQZone() { return rQQZone; }
}
