/*
 * Stand-in for the Weibo SDK 4.x WeiboMultiMessage: text, image and media parts of one post.
 */
package com.sina.weibo.sdk.api;

import java.io.Serializable;

public class WeiboMultiMessage implements Serializable {
    public TextObject textObject;
    public ImageObject imageObject;
    public BaseMediaObject mediaObject;
}
