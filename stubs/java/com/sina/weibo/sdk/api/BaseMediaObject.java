/*
 * Stand-in for the Weibo SDK 4.x BaseMediaObject: the fields of a shared media part.
 */
package com.sina.weibo.sdk.api;

import java.io.Serializable;

public class BaseMediaObject implements Serializable {
    public String actionUrl;
    public String identify;
    public String title;
    public String description;
    public byte[] thumbData;
}
