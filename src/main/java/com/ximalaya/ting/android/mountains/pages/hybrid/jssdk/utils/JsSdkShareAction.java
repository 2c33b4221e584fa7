/*
 * Serves the JS bridge "share" call. doAction turns the parameters into a ShareWrapContentModel
 * and takes one of three paths: a picture share that first loads the image through Fresco in
 * sharePicture, a ShareManager share when several channels are given, or a ShareManager share for
 * a single channel. Each path reports its outcome through ShareResultManager.shareFinish with a
 * channel name, and the one-shot listener set at the end of doAction turns that into a
 * NativeResponse via createShareResult. A local broadcast receiver, kept in a field so reset and
 * onDestroy can unregister it, answers a dialog cancel with a failure.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog.MyProgressDialog;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.share.ShareResultManager;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.share.ShareStatUtil;
import com.ximalaya.ting.android.mountains.utils.ImageLoadFresco;
import com.ximalaya.ting.android.mountains.utils.PackageUtil;
import com.ximalaya.ting.android.mountains.utils.share.QQShareHelper;
import com.ximalaya.ting.android.mountains.utils.share.ShareManager;
import com.ximalaya.ting.android.mountains.utils.share.ShareWrapContentModel;
import com.ximalaya.ting.android.mountains.utils.share.SinaWbShareHelper;
import com.ximalaya.ting.android.mountains.utils.share.WXShareHelper;
import com.ximalaya.ting.android.mountains.widgets.CustomToast;
import com.ximalaya.ting.android.shareservice.base.IShareResultCallBack;
import com.ximalaya.ting.android.shareservice.base.ShareFailMsg;

import java.io.File;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsSdkShareAction extends BaseAction {

    /**
     * Replaced on every share. The result callbacks read this field when they fire, so they report
     * the destination of the manager created most recently.
     */
    private ShareManager shareManager;
    /**
     * Built fresh by each doAction and shared with sharePicture, which stores the loaded bitmap on
     * it before handing it to the share helpers.
     */
    private ShareWrapContentModel shareWrapContentModel;
    /**
     * Kept so that a later doAction, reset or onDestroy can unregister the cancel receiver
     * registered last.
     */
    BroadcastReceiver broadcastReceiver;


    @Override
    public void doAction(final IhybridContainer hybridContainer, JSONObject param, final BaseJsSdkAction.AsyncCallback callback, Component component, String callBackId) {
        super.doAction(hybridContainer, param, callback, component, callBackId);

        String title = param.optString("title");
        String content = param.optString("desc");

        String url = param.optString("link");
        String imageUrl = param.optString("imgUrl");
        String type = param.optString("type");
        String dataUrl = param.optString("dataUrl");
        JSONObject message = param.optJSONObject("params");
        if (message != null) {
            message.optString("content");
        }

        // "channel" may be a JSON array or a plain string. The string form is read only when no
        // array is present, and defaults to empty.
        JSONArray channels = param.optJSONArray("channel");
        // Stays empty except on the single-channel ShareManager path. When set, the result
        // listener reports it in place of the channel passed to shareFinish.
        String selectedChannel = "";
        String channel = "";
        if (channels == null) {
            channel = param.optString("channel", "");
        }


        shareWrapContentModel = new ShareWrapContentModel();
        shareWrapContentModel.title = title;
        shareWrapContentModel.url = url;
        shareWrapContentModel.content = content;
        // Defaults to "link". "picture" maps to "image" and "music" maps to "music"; any other
        // type keeps "link".
        shareWrapContentModel.mediaType = "link";
        if ("picture".equals(type)) {
            shareWrapContentModel.mediaType = "image";
        } else if ("music".equals(type)) {
            shareWrapContentModel.mediaType = "music";
        }
        shareWrapContentModel.imageUrl = imageUrl;
        shareWrapContentModel.musicUrl = dataUrl;

        // Picture shares go through sharePicture whatever the channel count. A plain string
        // channel is wrapped as a one-element array, so "qq" becomes ["qq"], while model.type
        // takes the first array entry or stays null.
        if (!TextUtils.isEmpty(type) && "picture".equals(type)) {
            shareWrapContentModel.type = channels == null ? null : channels.optString(0);
            sharePicture(channels == null ? new JSONArray().put(channel) : channels, imageUrl, hybridContainer.getActivityContext(), title);
        } else if (channels != null && channels.length() > 1) {
            shareManager = new ShareManager(hybridContainer.getActivityContext(), shareWrapContentModel, new IShareResultCallBack() {
                @Override
                public void onShareSuccess() {
                    CustomToast.showErrorToast("分享成功", 0);
                    // getShareDstType gives the channel actually used, so its English name is what
                    // the listener receives.
                    ShareResultManager.getInstance().shareFinish(shareManager.getShareDstType().getEnName(), true);
                }

                @Override
                public void onShareFail(ShareFailMsg shareFailMsg) {
                    CustomToast.showErrorToast(TextUtils.isEmpty(shareFailMsg.getErrorMsg()) ? "分享失败" : shareFailMsg.getErrorMsg(), 0);
                    ShareResultManager.getInstance().shareFinish(shareManager.getShareDstType().getEnName(), false);
                }
            });

            shareManager.share();
        } else {
            try {
                channel = channels.optString(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Remembered so the listener reports this requested channel even if shareFinish names
            // another.
            selectedChannel = channel;
            shareWrapContentModel.type = channel;
            shareManager = new ShareManager(hybridContainer.getActivityContext(), shareWrapContentModel, new IShareResultCallBack() {
                @Override
                public void onShareSuccess() {
                    ShareResultManager.getInstance().shareFinish(shareManager.getShareDstType().getEnName(), true);
                }

                @Override
                public void onShareFail(ShareFailMsg shareFailMsg) {
                    ShareResultManager.getInstance().shareFinish(shareManager.getShareDstType().getEnName(), false);
                }
            });

            shareManager.share();
        }

        // Without a JS callback no listener is set, but the share itself still runs.
        if (callback != null) {
            final String finalSelectedChannel = selectedChannel;
            ShareResultManager.getInstance().setShareFinishListener(
                    new ShareResultManager.ShareListener() {
                        @Override
                        public void onShareSuccess(String channel) {
                            // Code 0 means success. When finalSelectedChannel is empty, as on the
                            // picture and multi-channel paths, the reported channel is used:
                            // shareFinish("qq", true) yields channel "qq".
                            NativeResponse nativeResponse = createShareResult(0, TextUtils.isEmpty(finalSelectedChannel) ? channel : finalSelectedChannel, finalSelectedChannel, hybridContainer.getActivityContext().getApplicationContext());
                            callback.callback(nativeResponse);

                            // Success statistics are sent only when the current page's host
                            // contains one of the two listed names; a null WebView skips this
                            // step.
                            if (hybridContainer.getWebView() != null) {
                                Uri uri = Uri.parse(hybridContainer.getWebView().getUrl());
                                if (uri != null && uri.getHost() != null && (uri.getHost().contains("audio-platform.example") || uri.getHost().contains("audio-cdn.example"))) {
                                    ShareStatUtil.statShareSuccessInfo(hybridContainer.getWebView(), "H5", channel);
                                }
                            }
                            // The listener is one-shot, so clearing it stops later shareFinish
                            // calls from reaching this page's callback a second time.
                            ShareResultManager.getInstance().clearShareFinishListener();
                        }

                        @Override
                        public void onShareFail(String channel) {
                            // -1 marks failure. The channel is chosen by the same rule as in the
                            // success branch.
                            NativeResponse nativeResponse = createShareResult(-1, TextUtils.isEmpty(finalSelectedChannel) ? channel : finalSelectedChannel, finalSelectedChannel, hybridContainer.getActivityContext().getApplicationContext());
                            callback.callback(nativeResponse);
                            ShareResultManager.getInstance().clearShareFinishListener();
                        }
                    }
            );
        }

        // Dropping the previous receiver first leaves at most one cancel receiver registered per
        // action instance.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(hybridContainer.getActivityContext()).unregisterReceiver(broadcastReceiver);
        }

        // On the cancel broadcast the page gets a -1 failure with a cancel message. The receiver
        // then unregisters itself, so only the first cancel is answered.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (callback != null) {
                    callback.callback(NativeResponse.fail(-1L, "分享取消"));
                }
                LocalBroadcastManager.getInstance(hybridContainer.getActivityContext()).unregisterReceiver(this);
            }
        };

        // Registered with LocalBroadcastManager, so only in-app local broadcasts with exactly this
        // action reach it.
        LocalBroadcastManager.getInstance(hybridContainer.getActivityContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.ximalaya.android.ting.ACTION_CANCEL_SHARE_DIALOG"));


    }

    /**
     * reset and onDestroy both unregister the stored receiver without clearing the field.
     */
    @Override
    public void reset(IhybridContainer container) {
        super.reset(container);
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(container.getActivityContext()).unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onDestroy(IhybridContainer container) {
        super.onDestroy(container);
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(container.getActivityContext()).unregisterReceiver(broadcastReceiver);
        }
    }



    /**
     * Loads the image, then shares the bitmap. Several channels go through ShareManager, while a
     * single channel goes straight to the matching helper. An empty imageUrl returns at once, with
     * no dialog shown and nothing reported to ShareResultManager. The progress dialog cannot be
     * dismissed by the user and is closed only by the load callbacks.
     */
    public void sharePicture(final JSONArray channels, String imageUrl, final Activity activity, String title) {
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }
        final MyProgressDialog loadingPaperPD = new MyProgressDialog(activity);
        loadingPaperPD.setMessage("请稍候...");
        loadingPaperPD.setCancelable(false);
        loadingPaperPD.setCanceledOnTouchOutside(false);
        loadingPaperPD.show();


        // local paths are turned into file:// URIs for the image loader
        if (!imageUrl.startsWith("http") && !imageUrl.startsWith("https")) {
            try {
                File file = new File(imageUrl);
                // Only paths of existing files are converted; any other value is passed to the
                // loader unchanged.
                if (file.exists()) {
                    imageUrl = Uri.fromFile(file).toString();
                }
            } catch (Exception e) {

            }


        }
        // A final copy for use in the callbacks; the QQ helper receives this URL as well as the
        // bitmap.
        final String finalLoadUrl = imageUrl;

        // build() starts the load, and each of the two subscriber callbacks closes the dialog
        // before reporting.
        new ImageLoadFresco.LoadImageFrescoBuilder(activity, null, finalLoadUrl).setBitmapDataSubscriber(new BaseBitmapDataSubscriber() {

            @Override
            protected void onNewResultImpl(@Nullable Bitmap bitmap) {

                loadingPaperPD.cancel();

                // A missing or recycled bitmap counts as a failure for the first channel, or for
                // "" when channels is null.
                if (bitmap == null || bitmap.isRecycled()) {
                    ShareResultManager.getInstance().shareFinish(channels != null ? channels.optString(0) : "", false);
                    return;
                }
                shareWrapContentModel.bitmap = bitmap;

                // An empty array reports no result at all after the dialog closes.
                if (channels != null && channels.length() > 0) {
                    if (channels.length() > 1) {
                        shareManager = new ShareManager(activity, shareWrapContentModel, new IShareResultCallBack() {
                            @Override
                            public void onShareSuccess() {
                                ShareResultManager.getInstance().shareFinish(shareManager.getShareDstType().getEnName(), true);
                            }

                            @Override
                            public void onShareFail(ShareFailMsg shareFailMsg) {
                                ShareResultManager.getInstance().shareFinish(shareManager.getShareDstType().getEnName(), false);
                            }
                        });
                        shareManager.share();

                    } else {
                        // Both "weixin" and "weixinGroup" share the image the same way and report
                        // as "weixinGroup". The client package is checked first, and a missing
                        // client fails with a toast.
                        if (TextUtils.equals("weixinGroup", channels.optString(0)) || TextUtils.equals("weixin", channels.optString(0))) {
                            if (!PackageUtil.isAppInstalled(activity, "com.tencent.mm")) {
                                CustomToast.showErrorToast("请安装微信客户端", 0);
                                ShareResultManager.getInstance().shareFinish("weixinGroup", false);
                                return;
                            }
                            WXShareHelper shareHelper = new WXShareHelper();
                            shareHelper.wxShareImage(activity, shareWrapContentModel, new IShareResultCallBack() {
                                @Override
                                public void onShareSuccess() {
                                    ShareResultManager.getInstance().shareFinish("weixinGroup", true);
                                }

                                @Override
                                public void onShareFail(ShareFailMsg shareFailMsg) {
                                    ShareResultManager.getInstance().shareFinish("weixinGroup", false);
                                }
                            });
                        } else if (TextUtils.equals("qq", channels.optString(0))) {
                            // The same install check runs before the QQ share.
                            if (!PackageUtil.isAppInstalled(activity, "com.tencent.mobileqq")) {
                                CustomToast.showErrorToast("请安装QQ客户端", 0);
                                ShareResultManager.getInstance().shareFinish("qq", false);
                                return;
                            }
                            QQShareHelper qqShareHelper = new QQShareHelper();
                            qqShareHelper.sharePicToQQ(shareWrapContentModel, activity, finalLoadUrl, new IShareResultCallBack() {
                                @Override
                                public void onShareSuccess() {
                                    ShareResultManager.getInstance().shareFinish("qq", true);
                                }

                                @Override
                                public void onShareFail(ShareFailMsg shareFailMsg) {
                                    ShareResultManager.getInstance().shareFinish("qq", false);
                                }
                            });
                        } else if (TextUtils.equals("tSina", channels.optString(0))) {
                            // Unlike the "weixin" and "qq" branches, no install check runs before
                            // this helper.
                            SinaWbShareHelper sinaWbShareHelper = new SinaWbShareHelper();
                            sinaWbShareHelper.shareBitmapToWb(activity, shareWrapContentModel, new IShareResultCallBack() {
                                @Override
                                public void onShareSuccess() {
                                    ShareResultManager.getInstance().shareFinish("tSina", true);
                                }

                                @Override
                                public void onShareFail(ShareFailMsg shareFailMsg) {
                                    ShareResultManager.getInstance().shareFinish("tSina", false);
                                }
                            });
                        } else {
                            // An unrecognised single channel fails at once under its own name.
                            ShareResultManager.getInstance().shareFinish(channels.optString(0), false);
                        }
                    }
                }
            }


            // A load failure closes the dialog and reports failure for the first channel, as a
            // null bitmap does.
            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                loadingPaperPD.cancel();
                ShareResultManager.getInstance().shareFinish(channels != null ? channels.optString(0) : "", false);
            }
        }).build();
    }



    /**
     * Builds {"channel": ...}, mapping code 0 to the success message and any other code to the
     * failure message. An empty channel falls back to fallbackChannel. If building the JSON
     * throws, null is returned, and the listener passes that null on to the callback.
     */
    private NativeResponse createShareResult(int errorCode, String channel, String fallbackChannel, Context appContext) {
        try {
            String msg = errorCode == 0 ? "分享成功" : "分享失败";
            JSONObject object = new JSONObject();
            if (TextUtils.isEmpty(channel)) {
                object.put("channel", fallbackChannel);
            } else {
                object.put("channel", channel);
            }

            return new NativeResponse(errorCode, msg, object);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    @Override
    public boolean needStatRunloop() {
        return false;
    }


}
