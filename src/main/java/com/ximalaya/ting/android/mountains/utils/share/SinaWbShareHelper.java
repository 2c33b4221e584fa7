/*
 * Builds a ShareModel.WBShareModel from a ShareWrapContentModel and passes it to ShareService
 * under the model's type key. Image shares decode a local path starting with "/" or download the
 * URL, then attach the picture bytes with content type 1. Other shares use content type 3 with
 * text, a link, and a thumbnail fetched from imageUrl or taken from the app icon. Bitmaps over 1
 * MiB are reduced with BitmapUtils.compressBySize before conversion. Every path that reaches
 * sharing ends in the private shareToWb overload.
 */
package com.ximalaya.ting.android.mountains.utils.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.ximalaya.ting.android.mountains.utils.BitmapUtils;
import com.ximalaya.ting.android.mountains.utils.PackageUtil;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.shareservice.ShareModel;
import com.ximalaya.ting.android.shareservice.ShareService;
import com.ximalaya.ting.android.shareservice.base.IShareResultCallBack;
import com.ximalaya.ting.android.shareservice.base.ShareFailMsg;

public class SinaWbShareHelper {

    /**
     * Byte ceiling for thumbnails: 32 * 1024 = 32,768; larger downloads go through
     * BitmapUtils.imageZoom32.
     */
    private final static int THUMB_IMAGE_LIMIT = 32 * 1024;
    private final static int BITMAP_LENGTH_LIMIT = 1024;

    /**
     * Fallback image from the application icon; a getByteCount above 1,048,576 triggers
     * compression. For example, a 600×600 icon at 4 bytes per pixel counts 1,440,000 bytes and is
     * compressed, while 512×512 counts exactly 1,048,576 and is not.
     */
    private byte[] getDefaultImage(Activity context) {
        Bitmap bitmap = PackageUtil.getApplicationIcon(context);
        byte[] need;
        int octet = 1024 * 1024;
        int bmpByteCount = bitmap.getByteCount();
        if (bmpByteCount > octet) {
            bitmap = BitmapUtils.compressBySize(bitmap, BITMAP_LENGTH_LIMIT);
            need = BitmapUtils.getBitmapByte(bitmap);
        } else {
            need = BitmapUtils.getBitmapByte(bitmap);
        }
        return need;
    }

    public void shareToWb(final Activity activity, final ShareWrapContentModel shareModel, IShareResultCallBack shareResultCallBack) {
        final ShareModel.WBShareModel wbShareModel = new ShareModel.WBShareModel();
        if ("image".equals(shareModel.mediaType)) { //图片分享
            // imageUrl must be non-null here; a value starting with "/" is read as a local file
            // path, and anything else is fetched by ShareUtils.
            if (shareModel.imageUrl.startsWith("/")) {
                Bitmap bmp = BitmapFactory.decodeFile(shareModel.imageUrl);
                // An undecodable file ends the share with code 1 and no fallback.
                if (bmp == null) {
                    shareResultCallBack.onShareFail(new ShareFailMsg(1, "图片解析失败"));
                    return;
                } else {
                    byte[] need;
                    int octet = 1024 * 1024;
                    int bmpByteCount = bmp.getByteCount();
                    if (bmpByteCount > octet) {
                        bmp = BitmapUtils.compressBySize(bmp, BITMAP_LENGTH_LIMIT);
                        need = BitmapUtils.getBitmapByte(bmp);
                    } else {
                        need = BitmapUtils.getBitmapByte(bmp);
                    }
                    wbShareModel.setShareBitmap(need);
                    wbShareModel.setShareContentType(1);
                    shareToWb(activity, shareModel, wbShareModel, shareResultCallBack);
                    return;
                }
            }
            try {
                ShareUtils.getImageBytesByUrl(activity, shareModel.imageUrl, new IDataCallBack<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        if (bytes == null) {
                            shareResultCallBack.onShareFail(new ShareFailMsg(1, "图片解析失败"));
                            return;
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            byte[] need;
                            int octet = 1024 * 1024;
                            int bmpByteCount = bitmap.getByteCount();
                            if (bmpByteCount > octet) {
                                bitmap = BitmapUtils.compressBySize(bitmap, BITMAP_LENGTH_LIMIT);
                                need = BitmapUtils.getBitmapByte(bitmap);
                            } else {
                                need = BitmapUtils.getBitmapByte(bitmap);
                            }
                            wbShareModel.setShareBitmap(need);
                            wbShareModel.setShareContentType(1);
                            shareToWb(activity, shareModel, wbShareModel, shareResultCallBack);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        // A failed download does not end the share: it goes on with the app icon
                        // as thumbnail and without a share bitmap or content type set.
                        wbShareModel.setThumbData(getDefaultImage(activity));
                        shareToWb(activity, shareModel, wbShareModel, shareResultCallBack);
                    }
                });
            } catch (Exception e) {
                // Only an exception thrown while starting the load lands here; asynchronous
                // failures arrive in onError above.
                shareResultCallBack.onShareFail(new ShareFailMsg(1, "图片解析失败"));
            }
        } else {
            wbShareModel.setShareContentType(3);
            String wbShareDesContent = shareModel.content;
            // When the content contains the link and the "com.sina.weibo" package is installed,
            // the link is cut out of the text. For example, content "Listen X" with url "X"
            // becomes "Listen ". setDefaultContent below still gets the untouched text.
            if (!TextUtils.isEmpty(shareModel.content) && !TextUtils.isEmpty(shareModel.url)
                    && shareModel.content.contains(shareModel.url)
                    && PackageUtil.isAppInstalled(activity, "com.sina.weibo")) {
                wbShareDesContent = shareModel.content.replace(shareModel.url, "");
            }
            wbShareModel.setContent(wbShareDesContent);
            // Only null falls back to the fixed default link; an empty url is passed through as
            // is.
            if (shareModel.url == null) {
                wbShareModel.setShareUrl("http://www.app.example/");
            } else {
                wbShareModel.setShareUrl(shareModel.url);
            }
            wbShareModel.setDefaultContent(shareModel.content);
            // Without an image URL the app icon becomes the thumbnail and sharing goes on at once;
            // otherwise the thumbnail is downloaded first.
            if (TextUtils.isEmpty(shareModel.imageUrl)) {
                wbShareModel.setThumbData(getDefaultImage(activity));
                shareToWb(activity, shareModel, wbShareModel, shareResultCallBack);
            } else {
                getImageFromNet(activity, shareModel, wbShareModel, shareResultCallBack);
            }
        }
    }

    //分享Bitmap图片
    public void shareBitmapToWb(final Activity activity, ShareWrapContentModel shareModel, IShareResultCallBack shareResultCallBack) {
        final ShareModel.WBShareModel wbShareModel = new ShareModel.WBShareModel();
        // A null bitmap returns without invoking the callback, so the caller hears no result.
        if (shareModel.bitmap == null) {
            return;
        }
        byte[] need;
        int octet = 1024 * 1024;
        int bmpByteCount = shareModel.bitmap.getByteCount();
        if (bmpByteCount > octet) {
            // The compressed result is used only for the bytes; shareModel.bitmap itself is not
            // reassigned.
            Bitmap temp = BitmapUtils.compressBySize(shareModel.bitmap, BITMAP_LENGTH_LIMIT);
            need = BitmapUtils.getBitmapByte(temp);
        } else {
            need = BitmapUtils.getBitmapByte(shareModel.bitmap);
        }
        wbShareModel.setShareBitmap(need);
        wbShareModel.setShareContentType(1);
        shareToWb(activity, shareModel, wbShareModel, shareResultCallBack);
    }

    private void shareToWb(Activity activity, ShareWrapContentModel wrapShareModel, ShareModel.WBShareModel shareModel,
                           IShareResultCallBack shareResultCallBack) {
        // The wrap model's type string is passed as the share type name to ShareService.
        ShareService.getInstance().share(wrapShareModel.type, activity, shareModel, shareResultCallBack);
    }

    private void getImageFromNet(final Activity activity, final ShareWrapContentModel shareModel,
                                 final ShareModel.WBShareModel wbShareModel, IShareResultCallBack shareResultCallBack) {

        try {
            ShareUtils.getImageBytesByUrl(activity, shareModel.imageUrl, new IDataCallBack<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    // Every outcome here still shares. Oversized bytes are shrunk: a 50,000-byte
                    // image exceeds 32,768 and goes through imageZoom32. Null bytes, errors and
                    // thrown exceptions fall back to the app icon.
                    if (bytes != null) {
                        if (bytes.length > THUMB_IMAGE_LIMIT) {
                            byte[] shareThumbData = BitmapUtils.imageZoom32(bytes);
                            wbShareModel.setThumbData(shareThumbData);
                        } else {
                            wbShareModel.setThumbData(bytes);
                        }
                    } else {
                        wbShareModel.setThumbData(getDefaultImage(activity));
                    }
                    shareToWb(activity, shareModel, wbShareModel, shareResultCallBack);
                }

                @Override
                public void onError(int code, String message) {
                    wbShareModel.setThumbData(getDefaultImage(activity));
                    shareToWb(activity, shareModel, wbShareModel, shareResultCallBack);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            wbShareModel.setThumbData(getDefaultImage(activity));
            shareToWb(activity, shareModel, wbShareModel, shareResultCallBack);
        }

    }
}
