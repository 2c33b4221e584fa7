/*
 * Exposes sharing to React Native JavaScript under the module name Share. share reads title,
 * description, link, image, type and audio URL from the params map plus a channel list, fills a
 * ShareWrapContentModel, and then either loads an image through sharePicture or hands the model to
 * a ShareManager for link or audio shares. Share paths report through
 * ShareResultManager.shareFinish, whose listener, set at the end of share, turns the outcome into
 * a map from createShareResult and resolves the promise. The model and manager sit in fields
 * between the call and its asynchronous callbacks, and onHostDestroy clears a listener still
 * waiting.
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog.MyProgressDialog;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.share.ShareResultManager;
import com.ximalaya.ting.android.mountains.utils.DeviceUtil;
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
import com.ximalaya.ting.android.xmtrace.PluginAgent;

import java.io.File;

import javax.annotation.Nullable;

import org.json.JSONArray;

/**
 * NativeModules实现类
 * 注意：注册原生方法必须标记@ReactMethod注解
 */
@ReactModule(canOverrideExistingModule = true, name = ShareModule.NAME)
public class ShareModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    public static final String NAME = "Share";
    private static final String TAG = ShareModule.class.getSimpleName();
    /**
     * Reject codes are the text of Boolean.TRUE and Boolean.FALSE, that is "true" and "false".
     */
    private static final String PROMISE_RESULT_SUCCESS = Boolean.TRUE.toString();
    private static final String PROMISE_RESULT_FAIL = Boolean.FALSE.toString();
    /**
     * Shared between share and the later image callback in sharePicture, which writes the loaded
     * bitmap into it; each share call creates a new model here.
     */
    private ShareWrapContentModel shareWrapContentModel;
    /**
     * Read inside the result callbacks to get the channel name through getShareDstType, so it must
     * still be the manager that started the share.
     */
    private ShareManager shareManager;
    /**
     * Static description of the MyProgressDialog.show call in sharePicture, built once when the
     * class loads and passed on to PluginAgent after the dialog is shown.
     */
    private static org.aspectj.lang.JoinPoint.StaticPart shareProgressJoinPoint = null;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("ShareModule.java", ShareModule.class);
        shareProgressJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("1", "show", "com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog.MyProgressDialog", "", "", "", "void"), 185);
    }

    public ShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        // After the base setup, the module adds itself as a lifecycle listener, which is what lets
        // onHostDestroy run for it.
        super.initialize();

        // 注册生命周期回调类
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostResume() {
    }

    /**
     * Dropping the listener here means a result arriving after the host is destroyed no longer
     * resolves the old promise.
     */
    @Override
    public void onHostDestroy() {
        // 回调方法中清空分享结果回调
        ShareResultManager.getInstance().clearShareFinishListener();
    }

    /**
     * Together with the annotation flag, lets this module replace another native module registered
     * under the name Share.
     */
    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * 分享
     *
     * @param params   参数
     * @param response promise回调
     */
    @ReactMethod
    public void share(final ReadableMap params, final Promise response) {
        // Both params and channel must be present and non-null; a missing params rejects with
        // 参数错误, a missing channel with the channel message, and neither case builds a model or
        // sets a listener.
        if (params != null && params.hasKey("params") && !params.isNull("params")) {
            if (params.hasKey("channel") && !params.isNull("channel")) {
                ReadableMap paramsMap = params.getMap("params");
                // optStringFromRMap gives null for absent or null keys, so any of these fields may
                // be null.
                String title = optStringFromRMap(paramsMap, "title");//分享标题
                String desc = optStringFromRMap(paramsMap, "desc");
                // Media type starts as link; type picture maps to image, music maps to music, and
                // any other or missing type keeps link.
                String mediaType = "link";
                String url = optStringFromRMap(paramsMap, "link");
                String imgUrl = optStringFromRMap(paramsMap, "imgUrl");
                String type = optStringFromRMap(paramsMap, "type");
                String dataUrl = optStringFromRMap(paramsMap, "dataUrl");

                // The channel array is copied into a JSONArray so entries can be read with
                // optString, which returns an empty string for an index past the end.
                JSONArray shareChannels = new JSONArray(params.getArray("channel").toArrayList());

                shareWrapContentModel = new ShareWrapContentModel();
                shareWrapContentModel.title = title;
                shareWrapContentModel.url = url;
                shareWrapContentModel.content = desc;
                if ("picture".equals(type)) {
                    mediaType = "image";
                } else if ("music".equals(type)) {
                    mediaType = "music";
                }
                shareWrapContentModel.mediaType = mediaType;
                shareWrapContentModel.imageUrl = imgUrl;//分享图片
                shareWrapContentModel.musicUrl = dataUrl;

                // The picture branch sets only the first channel as the model type but passes the
                // whole array on, so a multi-channel picture share still goes to ShareManager once
                // the image loads.
                if (!TextUtils.isEmpty(type) && "picture".equals(type)) {
                    // 分享图片
                    shareWrapContentModel.type = shareChannels.optString(0);
                    sharePicture(shareChannels, imgUrl, getCurrentActivity(), title, response);
                } else {
                    // 非图片，可多渠道，需要传递pannel
                    if (shareChannels.length() > 1) {
                        // Example: channels [weixin, qq] become pannel {"weixin", "qq"} and type
                        // stays unset; with a single channel, type is set instead and pannel stays
                        // unset.
                        String[] pannel = new String[shareChannels.length()];
                        for (int i = 0; i < shareChannels.length(); i++) {
                            pannel[i] = shareChannels.optString(i);
                        }
                        shareWrapContentModel.pannel = pannel;
                        shareManager = new ShareManager(getCurrentActivity(), shareWrapContentModel, new IShareResultCallBack() {
                            @Override
                            public void onShareSuccess() {
                                // The channel name reported is taken from the manager's
                                // destination type, not from the strings JavaScript passed.
                                ShareResultManager.getInstance().shareFinish(shareManager.getShareDstType().getEnName(), true);
                            }

                            @Override
                            public void onShareFail(ShareFailMsg failStatus) {
                                ShareResultManager.getInstance().shareFinish(shareManager.getShareDstType().getEnName(), false);
                            }
                        });
                        shareManager.share();
                    } else {
                        // 一个渠道分享
                        String channel = shareChannels.optString(0);
                        // An empty array, or an empty first entry, rejects here before any share
                        // starts and before a result listener is set.
                        if (TextUtils.isEmpty(channel)) {
                            response.reject(PROMISE_RESULT_FAIL, "缺少chennel ，参数错误");
                            return;
                        }
                        shareWrapContentModel.type = channel;
                        shareManager = new ShareManager(getCurrentActivity(), shareWrapContentModel, new IShareResultCallBack() {
                            @Override
                            public void onShareSuccess() {
                                ShareResultManager.getInstance().shareFinish(shareManager.getShareDstType().getEnName(), true);
                            }

                            @Override
                            public void onShareFail(ShareFailMsg failStatus) {
                                ShareResultManager.getInstance().shareFinish(shareManager.getShareDstType().getEnName(), false);
                            }
                        });
                        shareManager.share();
                    }
                }

                // Set after the share is started, and also after sharePicture has already rejected
                // for an empty URL. Both handlers resolve the same promise, with code 0 or -1, so
                // failures resolve rather than reject and JavaScript must read the code field;
                // each then removes the listener so a later shareFinish does not reach this
                // promise again.
                ShareResultManager.getInstance().setShareFinishListener(new ShareResultManager.ShareListener() {
                    @Override
                    public void onShareSuccess(String shareDstName) {
                        WritableMap map = createShareResult(0, shareDstName, getReactApplicationContext());
                        response.resolve(map);
                        ShareResultManager.getInstance().clearShareFinishListener();
                    }
                    @Override
                    public void onShareFail(String shareDstName) {
                        WritableMap map = createShareResult(-1, shareDstName, getReactApplicationContext());
                        response.resolve(map);
                        ShareResultManager.getInstance().clearShareFinishListener();
                    }
                });
            } else {
                response.reject(PROMISE_RESULT_FAIL, "缺少chennel ，参数错误");
            }
        } else {
            response.reject(PROMISE_RESULT_FAIL, "参数错误");
        }
    }

    /**
     * An empty picUrl returns before the dialog is shown and rejects response.
     */
    public void sharePicture(JSONArray channelArray, final String picUrl, final Activity activity, final String title, final Promise response) {
        if (TextUtils.isEmpty(picUrl)) {
            response.reject(PROMISE_RESULT_FAIL, "参数错误");
            return;
        }
        // The dialog cannot be dismissed by back or an outside touch; only the image callbacks
        // close it with cancel.
        final MyProgressDialog loadingPaperPD = new MyProgressDialog(activity);
        loadingPaperPD.setMessage("请稍候...");
        loadingPaperPD.setCancelable(false);
        loadingPaperPD.setCanceledOnTouchOutside(false);
        // The join point pairs the static part with this module and the dialog; PluginAgent
        // receives it in finally, so it runs even if show throws.
        org.aspectj.lang.JoinPoint joinPoint = org.aspectj.runtime.reflect.Factory.makeJP(shareProgressJoinPoint, this, loadingPaperPD);
        try {
            loadingPaperPD.show();
        } finally {
            PluginAgent.aspectOf().afterDialogShow(joinPoint);
        }

        // 本地文件路径转成file uri
        String loadUrl = picUrl;
        if (!picUrl.startsWith("http") && !picUrl.startsWith("https")) {
            try {
                File file = new File(picUrl);
                if (file.exists()) {
                    loadUrl = Uri.fromFile(file).toString();
                }
            } catch (Exception e) {
            }
        }
        // Copied into a final local so the anonymous subscriber can pass it to the QQ helper.
        final String finalLoadUrl = loadUrl;

        ImageLoadFresco.LoadImageFrescoBuilder builder = new ImageLoadFresco.LoadImageFrescoBuilder(activity, null, finalLoadUrl)
                .setBitmapDataSubscriber(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                        // The dialog is cancelled before any check, so it also closes for a null
                        // or recycled bitmap. That case rejects response with the fail string.
                        loadingPaperPD.cancel();
                        // A usable bitmap is stored in the shared model before any channel is
                        // chosen, so each helper below reads it from there.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            shareWrapContentModel.bitmap = bitmap;
                            // A null or empty array does nothing more: the dialog is closed, but
                            // neither shareFinish nor the promise is called.
                            if (channelArray != null && channelArray.length() > 0) {
                                // Several channels go to ShareManager as in share and report its
                                // destination name; a single channel is dispatched by name below.
                                if (channelArray.length() > 1) {
                                    shareManager  = new ShareManager(activity, shareWrapContentModel, new IShareResultCallBack() {
                                        @Override
                                        public void onShareSuccess() {
                                            ShareResultManager.getInstance().shareFinish(shareManager.getShareDstType().getEnName(), true);
                                        }

                                        @Override
                                        public void onShareFail(ShareFailMsg failStatus) {
                                            ShareResultManager.getInstance().shareFinish(shareManager.getShareDstType().getEnName(), false);
                                        }
                                    });
                                    shareManager.share();
                                } else {
                                    // weixin and weixinGroup use the same image helper, and its
                                    // success or failure is reported under weixinGroup in both
                                    // cases.
                                    if (TextUtils.equals("weixinGroup", channelArray.optString(0)) || TextUtils.equals("weixin", channelArray.optString(0))) {
                                        // Without the app installed, a toast is shown and failure
                                        // is reported under the channel string as passed, which
                                        // resolves the promise with code -1 once the listener is
                                        // set.
                                        if (!PackageUtil.isAppInstalled(activity, "com.tencent.mm")) {
                                            CustomToast.showErrorToast("请安装微信客户端", 0);
                                            ShareResultManager.getInstance().shareFinish(channelArray.optString(0), false);
                                            return;
                                        }
                                        WXShareHelper wxShareHelper = new WXShareHelper();
                                        wxShareHelper.wxShareImage(activity, shareWrapContentModel, new IShareResultCallBack() {
                                            @Override
                                            public void onShareSuccess() {
                                                ShareResultManager.getInstance().shareFinish("weixinGroup", true);
                                            }

                                            @Override
                                            public void onShareFail(ShareFailMsg failStatus) {
                                                ShareResultManager.getInstance().shareFinish("weixinGroup", false);
                                            }
                                        });
                                    } else if (TextUtils.equals("qq", channelArray.optString(0))) {
                                        // Same install check for QQ; the QQ helper also receives
                                        // the loaded URL, not only the model holding the bitmap.
                                        if (!PackageUtil.isAppInstalled(activity, "com.tencent.mobileqq")) {
                                            CustomToast.showErrorToast("请安装QQ客户端", 0);
                                            ShareResultManager.getInstance().shareFinish(channelArray.optString(0), false);
                                            return;
                                        }
                                        QQShareHelper qqShareHelper = new QQShareHelper();
                                        qqShareHelper.sharePicToQQ(shareWrapContentModel, activity, finalLoadUrl, new IShareResultCallBack() {
                                            @Override
                                            public void onShareSuccess() {
                                                ShareResultManager.getInstance().shareFinish("qq", true);
                                            }

                                            @Override
                                            public void onShareFail(ShareFailMsg failStatus) {
                                                ShareResultManager.getInstance().shareFinish("qq", false);
                                            }
                                        });
                                    } else if (TextUtils.equals("qzone", channelArray.optString(0))) {
                                        //暂无QQ空间分享
                                    } else if (TextUtils.equals("tSina", channelArray.optString(0))) {
                                        // Weibo has no install check here; its helper reports
                                        // through the same shareFinish route under tSina.
                                        SinaWbShareHelper sinaWbShareHelper = new SinaWbShareHelper();
                                        sinaWbShareHelper.shareBitmapToWb(activity, shareWrapContentModel, new IShareResultCallBack() {
                                            @Override
                                            public void onShareSuccess() {
                                                ShareResultManager.getInstance().shareFinish("tSina", true);
                                            }

                                            @Override
                                            public void onShareFail(ShareFailMsg failStatus) {
                                                ShareResultManager.getInstance().shareFinish("tSina", false);
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            // A null or recycled bitmap rejects with 分享失败, while the listener set
                            // in share stays in place until a later result or onHostDestroy.
                            response.reject(PROMISE_RESULT_FAIL, "分享失败");
                        }
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        // A load failure closes the dialog and rejects; shareFinish is not called
                        // on this path.
                        loadingPaperPD.cancel();
                        response.reject(PROMISE_RESULT_FAIL, "分享失败");
                    }
                });
        // Nothing after build runs in this method; the rest of the share happens in the subscriber
        // callbacks.
        builder.build();
    }

    /**
     * Builds the map JavaScript receives: top-level code and message, and a data map with device,
     * deviceId, appVersion, osVersion and channel. Example: createShareResult(-1, "qq", ctx) gives
     * code -1, message 分享失败 and data.channel qq.
     */
    private WritableMap createShareResult(int shareResult, String shareChannelName, Context context) {
        WritableMap resultParams = Arguments.createMap(); // 返回的结果集合
        // 1、data
        WritableMap shareBaseResult = Arguments.createMap();// 基本参数结果
        shareBaseResult.putString("device", "android"); // 设备
        shareBaseResult.putString("deviceId", DeviceUtil.getDeviceToken(context));// 设备id
        // If reading the version name throws, the trace is printed and appVersion is simply absent
        // from data.
        try {
            shareBaseResult.putString("appVersion", DeviceUtil.getVersionName());//版本号
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The API level as text, so level 33 becomes "33".
        shareBaseResult.putString("osVersion", String.valueOf(Build.VERSION.SDK_INT));//手机系统版本号

        // 2、data中的基本信息
        shareBaseResult.putString("channel", shareChannelName);//分享渠道
        // 3、"code": 分享状态，0 分享成功，-1，分享失败
        resultParams.putInt("code", shareResult);

        // 4、message
        if (shareResult == 0) {
            resultParams.putString("message", "分享成功");
        } else {
            resultParams.putString("message", "分享失败");
        }

        resultParams.putMap("data", shareBaseResult);// data

        return resultParams;
    }

    /**
     * 从ReadableMap中获取相应的key对应的字符串的参数
     *
     * @param map 封装好的参数
     * @param key 从参数中要获取字符串的key
     * @return key对应的字符串，不存在时为null
     */
    public String optStringFromRMap(ReadableMap map, String key) {
        // A null map or an empty key also yields null without touching the map.
        String keyValue = null;
        if (map != null && !TextUtils.isEmpty(key) && map.hasKey(key) && !map.isNull(key)) {
            keyValue = map.getString(key);
        }
        return keyValue;
    }
}
