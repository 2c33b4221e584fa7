/*
 * Stand-in for the Weibo SDK 4.x TextObject.
 */
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
    public String text;
}
