/*
 * Stand-in for the Weibo SDK 4.x ImageObject.
 */
package com.sina.weibo.sdk.api;

public class ImageObject extends BaseMediaObject {
    public byte[] imageData;
}
