/*
 * Builds WeChat share requests from a ShareWrapContentModel and hands them to ShareService.
 * wxShare is the entry point. Link and music shares go through sendWXShare, with thumbnail bytes
 * fetched from imageUrl or taken from the app icon. Every other media type loads imageUrl as a
 * bitmap, from a local path or a download, and goes through wxShareImage. The model's type picks
 * chat or timeline, and failures found here go straight to the caller's callback.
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;

public class WXShareHelper {

    /**
     * Measured in KiB where it gates compression: the check below multiplies it by 1024 again,
     * giving 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private static final int BITMAP_LENGTH_LIMIT = 10 * 1024;
    /**
     * Shared by all helper instances; sendWXShare overwrites it with the content of each link or
     * music share just before calling ShareService, while image shares leave it unchanged.
     */
    public static ShareWrapContentModel mShareContent;

    /**
     * Encodes the app icon as PNG; PNG is lossless, so the quality argument of 100 has no effect.
     * Used as the thumbnail whenever no usable image bytes are available.
     */
    private byte[] getDefaultIcon(Activity activity) {
        Bitmap icon = PackageUtil.getApplicationIcon(activity);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    // 0: chat, 1: timeline
    private int getShareToWXOrCircle(String type) {
        // Only the exact string "weixin" maps to 0; any other value, including null, maps to 1.
        if ("weixin".equals(type)) {
            return 0;
        }
        return 1;
    }

    /**
     * Link and music shares fall back to the app icon on any image problem, whereas other media
     * types need a decodable image and report a failure otherwise.
     */
    public void wxShare(ShareWrapContentModel shareModel, Activity activity, ShareManager.ShareResultCallBack shareResultCallBack) {
        // Checked first because the fallback icon and the share call both need a live activity;
        // the callback must not be null here.
        if (activity == null || activity.isFinishing()) {
            shareResultCallBack.onShareFail(new ShareFailMsg(1, "页面已关闭"));
            return;
        }
        if ("link".equals(shareModel.mediaType) || "music".equals(shareModel.mediaType)) {
            // An empty or null imageUrl skips the download and uses the app icon directly.
            if (TextUtils.isEmpty(shareModel.imageUrl)) {
                sendWXShare(activity, shareModel, getDefaultIcon(activity), shareModel, shareResultCallBack);
            } else {
                try {
                    // The URL is percent-decoded before fetching, unlike in the image branch
                    // below. If the activity finishes before the bytes arrive, the share is
                    // skipped and the result callback is not called.
                    ShareUtils.getImageBytesByUrl(activity, URLDecoder.decode(shareModel.imageUrl), new IDataCallBack<byte[]>() {
                        @Override
                        public void onSuccess(byte[] imageBytes) {
                            if (!activity.isFinishing()) {
                                sendWXShare(activity, shareModel, imageBytes, shareModel, shareResultCallBack);
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (!activity.isFinishing()) {
                                sendWXShare(activity, shareModel, getDefaultIcon(activity), shareModel, shareResultCallBack);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Exceptions thrown synchronously, from URL decoding or starting the fetch,
                    // get the same icon fallback.
                    e.printStackTrace();
                    sendWXShare(activity, shareModel, getDefaultIcon(activity), shareModel, shareResultCallBack);
                }
            }

        } else {
            try {
                // A leading slash marks a local file path. A null imageUrl throws here and is
                // reported by the catch below as a network failure.
                if (shareModel.imageUrl.startsWith("/")) {
                    File file = new File(shareModel.imageUrl);
                    if (!file.exists()) {
                        shareResultCallBack.onShareFail(new ShareFailMsg(1, "文件不存在"));
                        return;
                    }
                    // decodeFile gives null for unreadable data, and wxShareImage then reports a
                    // failure through the callback.
                    shareModel.bitmap = BitmapFactory.decodeFile(shareModel.imageUrl);
                    wxShareImage(activity, shareModel, shareResultCallBack);
                } else {
                    // Any other value is fetched as-is, without the URL decoding used for link and
                    // music shares.
                    ShareUtils.getImageBytesByUrl(activity, shareModel.imageUrl, new IDataCallBack<byte[]>() {
                        @Override
                        public void onSuccess(byte[] imageBytes) {
                            if (!activity.isFinishing()) {
                                Bitmap bitmap = null;
                                // decodeByteArray gives null for bytes that are not an image,
                                // which leads to the same failure report in wxShareImage.
                                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                shareModel.bitmap = bitmap;
                                wxShareImage(activity, shareModel, shareResultCallBack);
                            } else {
                                shareResultCallBack.onShareFail(new ShareFailMsg(1, "页面已关闭"));
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            // There is no icon fallback for image shares, so a download error ends
                            // the share.
                            shareResultCallBack.onShareFail(new ShareFailMsg(1, "网络异常"));
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                shareResultCallBack.onShareFail(new ShareFailMsg(1, "网络异常"));
            }
        }
    }

    /**
     * Sends model.bitmap as an image share with a PNG thumbnail. A null bitmap is reported as a
     * failure through the callback.
     */
    public void wxShareImage(Activity activity, ShareWrapContentModel model, IShareResultCallBack shareResultCallBack) {
        if (model.bitmap == null) {
            if (shareResultCallBack != null) {
                shareResultCallBack.onShareFail(new ShareFailMsg(1, "图片解析失败"));
            }
            return;
        }
        Bitmap bitmap = model.bitmap;

        // getByteCount is the in-memory pixel size, not the file size: a 1080x1920 ARGB_8888
        // bitmap is 1080 * 1920 * 4 = 8,294,400 bytes, under the limit, so it is not compressed.
        int length = bitmap.getByteCount();

        if (length > BITMAP_LENGTH_LIMIT * 1024) {
            bitmap = BitmapUtils.compressBySize(bitmap, BITMAP_LENGTH_LIMIT);
        }

        ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bmpStream);

        ShareModel.WXShareModel wxShareModel = new ShareModel.WXShareModel(getShareToWXOrCircle(model.type), 1);
        wxShareModel.setImgBmp(bitmap);
        byte[] thumbData = bmpStream.toByteArray();
        // PNG data over 32 * 1024 = 32,768 bytes goes through BitmapUtils.imageZoom32; smaller
        // data is used unchanged as the thumbnail.
        if (thumbData.length > 32 * 1024) {
            wxShareModel.setThumbData(BitmapUtils.imageZoom32(thumbData));
        } else {
            wxShareModel.setThumbData(thumbData);
        }
        ShareService.getInstance().share(model.type, activity, wxShareModel, shareResultCallBack);
    }

    /**
     * Every caller here passes the same model as both shareContent and shareItem.
     */
    private void sendWXShare(Activity activity, ShareWrapContentModel shareContent, byte[] imageBytes, ShareWrapContentModel shareItem, ShareManager.ShareResultCallBack shareResultCallBack) {
        // A null item ends the call silently, without reaching the result callback.
        if (shareItem == null) {
            return;
        }

        // Null bytes fall back to the app icon, so the thumbnail step below always has data.
        if (imageBytes == null) {
            imageBytes = getDefaultIcon(activity);
        }
        WXShareHelper.mShareContent = shareContent;
        ShareModel.WXShareModel wxShareModel;
        // Music shares use model kind 0 and carry both the page url and the audio url;
        // shareContent.musicUrl wins when both models supply one.
        if ("music".equals(shareItem.mediaType)) {
            wxShareModel = new ShareModel.WXShareModel(getShareToWXOrCircle(shareItem.type), 0);
            if (shareContent.url != null) {
                wxShareModel.setMusicUrl(shareContent.url);
            }
            if (shareContent.musicUrl != null) {
                wxShareModel.setAudioUrl(shareContent.musicUrl);
            } else if (shareItem.musicUrl != null) {
                wxShareModel.setAudioUrl(shareItem.musicUrl);
            }
            wxShareModel.setTitle(shareContent.title);
            wxShareModel.setDescription(shareContent.content);
            wxShareModel.setContent(shareContent.content);
        } else {
            // Every other media type reaching here, in practice link, is sent as a web page with
            // kind 3, and a missing url falls back to a fixed site address.
            wxShareModel = new ShareModel.WXShareModel(getShareToWXOrCircle(shareItem.type), 3);
            wxShareModel.setTitle(shareContent.title);
            wxShareModel.setDescription(shareContent.content);
            if (shareContent.url != null) {
                wxShareModel.setWebpageUrl(shareContent.url);
            } else {
                wxShareModel.setWebpageUrl("http://www.ximalaya.com/");
            }
        }
        // Same rule as in wxShareImage: a 40,000-byte image is zoomed, while a 20,000-byte one is
        // sent as-is.
        if (imageBytes.length > 32 * 1024) {
            wxShareModel.setThumbData(BitmapUtils.imageZoom32(imageBytes));
        } else {
            wxShareModel.setThumbData(imageBytes);
        }
        // The share is routed by shareContent.type; the chat or timeline flag above came from
        // shareItem.type.
        ShareService.getInstance().share(shareContent.type, activity, wxShareModel, shareResultCallBack);
    }

}
