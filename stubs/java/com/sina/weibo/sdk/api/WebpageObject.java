/*
 * Stand-in for the Weibo SDK 4.x WebpageObject.
 */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
    public String defaultText;
}
