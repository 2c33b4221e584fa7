/*
 * Html.ImageGetter that resolves img sources in rich text to drawables in the app package. It uses
 * the name without extension, or the part after the last '/', as the resource name. Drawables get
 * the dp size given to the constructor, converted to pixels, or their own intrinsic size when
 * either value is zero.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.ximalaya.qunfeng.R;

/**
 * 用于处理textView富文本中的图片
 */
public class HtmlImageGetter implements Html.ImageGetter {
    /**
     * 资源图片对应的宽高，如果为0，则使用图片本身的宽高
     */
    private int mImageWidth;
    private int mImageHeight;
    private Context mContext;
    private Resources mResources;
    public HtmlImageGetter(Context context, int width, int height) {
        mContext = context;
        mResources = context.getResources();
        // Width and height arrive in dp and are stored in pixels through PixelUtils.dp2px.
        mImageWidth = PixelUtils.dp2px(mContext,width);
        mImageHeight = PixelUtils.dp2px(mContext,height);
    }
    @Override
    public Drawable getDrawable(String source) {
        if (TextUtils.isEmpty(source)){
            return null;
        }
        // For example, "icon.png" gives "icon" and "img/icon" gives "icon"; after a '/' the
        // extension is kept, so "img/icon.png" gives "icon.png".
        String drawableName = source.contains(".") ? source.substring(0, source.indexOf(".")) : "";
        if (source.contains("/")){
            drawableName = source.substring(source.lastIndexOf("/") + 1, source.length());
        }
        // The package name is taken from the owner of a known resource id, so the lookup runs
        // against this app's resources.
        String packageName = mResources.getResourcePackageName(R.id.framework_used_for_package_name_retrieval);
        if (TextUtils.isEmpty(drawableName)){
            return null;
        }
        // getIdentifier returns 0 for an unknown name. ContextCompat.getDrawable then throws
        // Resources.NotFoundException, which the catch below turns into a null result.
        int resId = mResources.getIdentifier(drawableName, "drawable", packageName);
        Drawable drawable = null;
        try {
            drawable = ContextCompat.getDrawable(mContext, resId);
            if (drawable != null) {
                // The size is taken from each drawable itself and is not stored in the fields, so
                // every image keeps its own size.
                int width = mImageWidth;
                int height = mImageHeight;
                if (width == 0 || height == 0) {
                    width = drawable.getIntrinsicWidth();
                    height = drawable.getIntrinsicHeight();
                }
                drawable.setBounds(0, 0, width, height);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return drawable;
    }
}
