package com.ximalaya.ting.android.wxcallback.wxsharelogin;

/**
 * App ids and keys of the share platforms. Placeholders: the real values are the app owner's.
 */
public class Constants {

    public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    public static final String SINA_CONSUMER_KEY = "YOUR_SINA_CONSUMER_KEY";
    public static final String SINA_REDIRECT_URL = "http://www.sina.example/";
    public static final String SINA_SCOPE = "all";
}
