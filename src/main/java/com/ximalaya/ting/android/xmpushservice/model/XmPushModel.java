package com.ximalaya.ting.android.xmpushservice.model;

/**
 * The JSON content of a push message: the page to open and the ids its reports carry.
 */
public class XmPushModel {
    public String url;
    public String msgId;
    public String recSrc;
    public String recTrack;
}
