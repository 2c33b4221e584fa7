package com.ximalaya.ting.android.opensdk.model.advertis;

/**
 * An advertisement of the open platform that a web page may carry (IWebFragment.IJSInterface).
 */
public class Advertis {
}
