/*
 * Hosts a Weibo share inside its own activity. It reads a WBShareModel from the "wb_model" extra
 * and finishes at once if the extra is missing. Otherwise it installs the Weibo SDK, registers a
 * WbShareHandler and sends a WeiboMultiMessage. The SDK result returns through onActivityResult,
 * which passes it to doResultIntent. That call reaches one of the WbShareCallback methods, which
 * publishes 0, 1 or 2 to ShareToSinaWB.WBShareObservable and finishes. Every
 * startActivityForResult call from this activity is first routed through RouterCore.
 */
package com.ximalaya.ting.android.shareservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.utils.Utility;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.ximalaya.android.router.api.RouterCore;
import com.ximalaya.ting.android.wxcallback.wxsharelogin.Constants;

import java.util.List;

public class SinaWBShareActivity extends Activity implements WbShareCallback {

    private WbShareHandler wbShareHandler = null;
    private ShareModel.WBShareModel wbShareModel;
    /**
     * Set after the first onActivityResult so the SDK result intent is handed to doResultIntent at
     * most once per activity instance.
     */
    private boolean resultCallBacked = false;   // 标记新浪微博sdk回调

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wbShareModel = (ShareModel.WBShareModel) getIntent().getSerializableExtra("wb_model");
        // With no model the handler is never created, so wbShareHandler stays null;
        // onActivityResult checks for this.
        if (wbShareModel == null)
            finish();
        else {
            WbSdk.install(this.getApplicationContext(), new AuthInfo(this.getApplicationContext(), Constants.SINA_CONSUMER_KEY,
                    Constants.SINA_REDIRECT_URL, Constants.SINA_SCOPE));

            wbShareHandler = new WbShareHandler(this);
            wbShareHandler.registerApp();
            share();
        }
    }

    /**
     * 微博分享
     */
    private void share() {
        // 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        // Image shares send only an image, taken from the share bitmap bytes or from the thumbnail
        // when those are null. Other types send text, a webpage card and the thumbnail as an
        // image.
        if (wbShareModel.getShareContentType() == ShareModel.SHARE_CONTENT_IMAGE){
            weiboMessage.imageObject = getImageObject(wbShareModel.getShareBitmap() != null ?
                            wbShareModel.getShareBitmap() : wbShareModel.getThumbData());
        } else {
            weiboMessage.textObject = getTextObject();
            weiboMessage.mediaObject = getWebPageObject();
            weiboMessage.imageObject = getImageObject(wbShareModel.getThumbData());
        }

        // 检查微博应用是否安装
        if (!isSinaInstalled(getApplicationContext())) {
            // When the Weibo app is not found, the image is removed from the message before
            // sending, whichever branch set it.
            weiboMessage.imageObject = null;
        }
        // 2. 发送请求消息到微博，唤起微博分享界面
        wbShareHandler.shareMessage(weiboMessage, false);
    }

    private TextObject getTextObject(){
        TextObject textObject = new TextObject();
        // Removes the share URL from the content when the content contains it; for example,
        // content "abcXYZ" with URL "XYZ" gives "abc". Otherwise the content is used as is,
        // including null.
        if (!TextUtils.isEmpty(wbShareModel.getContent())
                && !TextUtils.isEmpty(wbShareModel.getShareUrl())
                && wbShareModel.getContent().contains(wbShareModel.getShareUrl())) {
            String content = wbShareModel.getContent();
            content = content.replace(wbShareModel.getShareUrl(),"");
            textObject.text =  content;
        } else {
            textObject.text = wbShareModel.getContent();
        }
        return textObject;
    }

    private ImageObject getImageObject(byte[] thumbData){
        ImageObject imageObject = new ImageObject();
        imageObject.imageData = thumbData;
        return imageObject;
    }

    private WebpageObject getWebPageObject(){
        WebpageObject webpageObject = new WebpageObject();
        // Each call creates a new GUID as the card's identify value.
        webpageObject.identify = Utility.generateGUID();
        webpageObject.description = wbShareModel.getDescription();
        // Prefers the thumbnail bytes and falls back to the share bitmap, the opposite order to
        // the image branch in share().
        webpageObject.thumbData = wbShareModel.getThumbData() == null
                ? wbShareModel.getShareBitmap() : wbShareModel.getThumbData();
        webpageObject.actionUrl = wbShareModel.getShareUrl();
        webpageObject.defaultText = wbShareModel.getDefaultContent();
        return webpageObject;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The flag is set below even when the handler is null, so later results are never
        // forwarded.
        if (!resultCallBacked && wbShareHandler != null) {
            wbShareHandler.doResultIntent(intent, this);
        }
        resultCallBacked = true;

        // 即使实现该回调，若新浪分享成功不带回结果，则直接finish
        if (intent == null || intent.getExtras() == null) {
            finish();
        }

    }

    @Override
    public void onWbShareSuccess() {
        // Each callback publishes a status code to the observable (0 success, 2 cancel, 1 fail)
        // and then closes this activity.
        ShareToSinaWB.WBShareObservable.getInstance().notifyWBShareResult(0);
        finish();
    }

    @Override
    public void onWbShareCancel() {
        ShareToSinaWB.WBShareObservable.getInstance().notifyWBShareResult(2);
        finish();
    }

    @Override
    public void onWbShareFail() {
        ShareToSinaWB.WBShareObservable.getInstance().notifyWBShareResult(1);
        finish();
    }

    /**
     * 检查微博应用是否安装
     */
    public boolean isSinaInstalled(Context context) {
        try {
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
            if (null != packageInfos) {
                for (int i = 0; i < packageInfos.size(); i++) {
                    String packageName = packageInfos.get(i).packageName;
                    if (packageName.equals("com.sina.weibo")) {
                        return true;
                    }
                }
            }
        }catch (Exception e){}
        return false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        // If RouterCore returns null, nothing is started, so no result will reach onActivityResult
        // for that request.
        Intent routerIntent = RouterCore.getInstance().route(this, intent);
        if(routerIntent != null) {
            super.startActivityForResult(routerIntent, requestCode, options);
        }
    }
}
