/*
 * Stand-in for the Weibo SDK 4.x WbShareHandler. No Weibo server is reached: shareMessage hands
 * the message to the Weibo app (package com.sina.weibo) for a result; without the app, the SDK's
 * web share page (WeiboSdkWebActivity) takes it, which here has no web and answers as a cancel.
 * doResultIntent reads the answer's "_weibo_resp_errcode": 0 success, 1 cancel, 2 fail.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.web.WeiboSdkWebActivity;

public class WbShareHandler {

    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
    public static final String KEY_MESSAGE = "_weibo_message";
    public static final String KEY_ERRCODE = "_weibo_resp_errcode";
    public static final int ERR_OK = 0, ERR_CANCEL = 1, ERR_FAIL = 2;
    public static final int REQUEST_CODE = 765;

    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        registered = true;
        return true;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (!registered) return;
        Intent intent;
        try {
            activity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            intent = new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE);
        } catch (PackageManager.NameNotFoundException e) {
            if (clientOnly) return;
            intent = new Intent(activity, WeiboSdkWebActivity.class);
        }
        activity.startActivityForResult(intent.putExtra(KEY_MESSAGE, message), REQUEST_CODE);
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || callback == null) return;
        int errCode = intent.getIntExtra(KEY_ERRCODE, -1);
        if (errCode == ERR_OK) {
            callback.onWbShareSuccess();
        } else if (errCode == ERR_CANCEL) {
            callback.onWbShareCancel();
        } else if (errCode == ERR_FAIL) {
            callback.onWbShareFail();
        }
    }
}
