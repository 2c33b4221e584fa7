/*
 * Plain mutable holder for one share request: texts, link, image source or bitmap, destination
 * type key and media type.
 */
package com.ximalaya.ting.android.mountains.utils.share;

import android.graphics.Bitmap;

public class ShareWrapContentModel {
    public String[] pannel;
    public String title;
    public String content;
    public String imageUrl;
    public String type;
    public String musicUrl;
    public String url;
    public Bitmap bitmap;

    public String mediaType;
}
