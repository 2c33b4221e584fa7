/*
 * Carries one share request from a content model to a platform helper. share() checks the activity
 * and model. It then opens a ShareDialog when no destination type is set, or resolves the type
 * through ShareService. Both routes meet in dispatchShareDstType, which hands off to an optional
 * pre-share listener. Without a listener it continues to getShareContent for an app-installed
 * check, then to resultShareContent, which picks a helper class by the type key. All outcomes go
 * through one ShareResultCallBack, and the stored content model is changed along the way.
 */
package com.ximalaya.ting.android.mountains.utils.share;

import android.app.Activity;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.ximalaya.ting.android.mountains.utils.PackageUtil;
import com.ximalaya.ting.android.shareservice.AbstractShareType;
import com.ximalaya.ting.android.shareservice.ShareService;
import com.ximalaya.ting.android.shareservice.base.IShareResultCallBack;
import com.ximalaya.ting.android.shareservice.base.ShareFailMsg;

public class ShareManager {

    /**
     * Shared by all paths; a dialog selection writes its type, and shareBitmapToSinaDirectly
     * replaces it.
     */
    private ShareWrapContentModel wrapContentModel;
    private Activity activity;
    private AbstractShareType shareDstType;
    private OnShareBeforeInvokeListener onShareBeforeInvokeListener;
    /**
     * Created once per manager and forwards at most one result, so a manager reports only its
     * first outcome.
     */
    private ShareResultCallBack thirdShareResultCallback;

    public ShareManager(Activity activity, @NonNull ShareWrapContentModel wrapContentModel, IShareResultCallBack iShareResultCallBack) {
        this.activity = activity;
        this.wrapContentModel = wrapContentModel;
        this.thirdShareResultCallback = new ShareResultCallBack(iShareResultCallBack);
    }

    public void setOnShareBeforeInvokeListener(OnShareBeforeInvokeListener onShareBeforeInvokeListener) {
        this.onShareBeforeInvokeListener = onShareBeforeInvokeListener;
    }

    /**
     * 直接把 bitmap 分享到新浪微博
     */
    public void shareBitmapToSinaDirectly(ShareWrapContentModel wrapContentModel) {
        // Acts only when the stored model already targets "tSina"; this check runs before the
        // argument replaces the stored model.
        if (!"tSina".equals(this.wrapContentModel.type)) {
            return;
        }
        this.wrapContentModel = wrapContentModel;
        shareDstType = queryAndAddShareTypeByName(this.wrapContentModel.type);
        SinaWbShareHelper sinaWbShareHelper = new SinaWbShareHelper();
        sinaWbShareHelper.shareBitmapToWb(activity, wrapContentModel, thirdShareResultCallback);
    }

    public ShareDialog showShareDialog(int columnNumbers) {
        // Without a live activity no dialog can be shown, so failure code 1 is reported and null
        // is returned.
        if (activity == null || activity.isFinishing()) {
            thirdShareResultCallback.onShareFail(new ShareFailMsg(1, "页面已关闭"));
            return null;
        }
        ShareDialog shareDialog = new ShareDialog(activity, wrapContentModel, new OnShareDstTypeSelectListener() {
            @Override
            public void onShareDstType(AbstractShareType shareDstType) {
                // The helpers route by model.type rather than by the type object, so the picked
                // type's getEnName() value is written back first.
                wrapContentModel.type = shareDstType.getEnName();
                dispatchShareDstType(shareDstType);
            }
        });
        shareDialog.setOnCancelListener(new ShareDialog.OnCancelListener() {
            @Override
            public void onCancel() {
            }
        });
        shareDialog.setColumnNumbers(columnNumbers);
        // The window is shown while not focusable, then given the activity's system UI visibility,
        // then made focusable again, so the dialog opens with the activity's system bar state.
        shareDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        shareDialog.show();
        shareDialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        shareDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return shareDialog;
    }

    public void share() {
        if (activity == null || activity.isFinishing()) {
            thirdShareResultCallback.onShareFail(new ShareFailMsg(1, "参数错误"));
            return;
        }
        // For example, mediaType "image" with an empty imageUrl fails with code 1 before any
        // platform work; "music" likewise needs musicUrl.
        if (wrapContentModel == null
                || ("image".equals(wrapContentModel.mediaType) && TextUtils.isEmpty(wrapContentModel.imageUrl))
                || ("music".equals(wrapContentModel.mediaType) && TextUtils.isEmpty(wrapContentModel.musicUrl))) {
            thirdShareResultCallback.onShareFail(new ShareFailMsg(1, "参数错误"));
            return;
        }

        // 类型为空时，弹出分享面板
        if (TextUtils.isEmpty(wrapContentModel.type)) {
            showShareDialog(4);
            return;
        }
        shareDstType = queryAndAddShareTypeByName(this.wrapContentModel.type);
        // An unknown type name yields null and a type-error failure.
        if (shareDstType == null) {
            thirdShareResultCallback.onShareFail(new ShareFailMsg(1, "分享类型错误"));
            return;
        }
        dispatchShareDstType(shareDstType);
    }

    /**
     * 获取类型
     */
    public AbstractShareType getShareDstType() {
        return shareDstType;
    }

    /**
     * Only queries ShareService and returns its result; nothing is registered here.
     */
    public static AbstractShareType queryAndAddShareTypeByName(String shareTypeName) {
        return ShareService.getInstance().queryShareType(shareTypeName);
    }


    public void dispatchShareDstType(AbstractShareType shareDstType) {
        // With a listener set, nothing else happens here and shareDstType stays unchanged; the
        // listener must continue the share itself, for example via originDispatchShareDstType.
        if (onShareBeforeInvokeListener != null) {
            onShareBeforeInvokeListener.invoke(shareDstType);
        } else {
            this.shareDstType = shareDstType;
            this.getShareContent(wrapContentModel);
        }
    }

    /**
     * 供外部直接调用，不经过 OnShareBeforeInvokeListener
     *
     * @param shareDstType
     */
    public void originDispatchShareDstType(AbstractShareType shareDstType) {
        this.shareDstType = shareDstType;
        this.getShareContent(wrapContentModel);
    }


    public void getShareContent(ShareWrapContentModel wrapContentModel) {
        if (thirdShareResultCallback != null) {
            // The model's type must be non-null. Only "qq", "weixin" and "weixinGroup" are checked
            // for an installed client, failing with code 99; other keys go straight to
            // resultShareContent.
            if (wrapContentModel.type.equals("qq")) {
                if (!PackageUtil.isAppInstalled(activity, "com.tencent.mobileqq")) {
                    thirdShareResultCallback.onShareFail(new ShareFailMsg(99, "请安装QQ客户端"));
                    return;
                }
            } else if (wrapContentModel.type.equals("weixin") || wrapContentModel.type.equals("weixinGroup")) {
                if (!PackageUtil.isAppInstalled(activity, "com.tencent.mm")) {
                    thirdShareResultCallback.onShareFail(new ShareFailMsg(99, "请安装微信客户端"));
                    return;
                }
            }
        }
        resultShareContent(wrapContentModel);
    }

    /**
     * 分享接口
     */
    public void resultShareContent(ShareWrapContentModel contentModel) {
        // A new helper is made per call. "qq" shares a picture from imageUrl only for mediaType
        // "image", and unlisted keys fail with code 1.
        switch (contentModel.type) {
            case "weixin":
            case "weixinGroup":
                WXShareHelper wxShareHelper = new WXShareHelper();
                wxShareHelper.wxShare(contentModel, activity, thirdShareResultCallback);
                break;
            case "qq":
                if ("image".equals(contentModel.mediaType)) {
                    new QQShareHelper().sharePicToQQ(contentModel, activity, contentModel.imageUrl, thirdShareResultCallback);
                } else {
                    new QQShareHelper().onClickShareToQQ(contentModel, activity, thirdShareResultCallback);
                }
                break;
            case "qzone":
                new QQShareHelper().shareQQZoneContent(contentModel, activity, thirdShareResultCallback);
                break;
            case "tSina":
                new SinaWbShareHelper().shareToWb(activity, contentModel, thirdShareResultCallback);
                break;
            default:
                thirdShareResultCallback.onShareFail(new ShareFailMsg(1, "暂时不支持此分享类型！"));
                break;
        }
    }

    public interface OnShareBeforeInvokeListener {
        void invoke(AbstractShareType shareDstType);
    }

    /**
     * Forwards the first success or failure to the caller's callback and then drops it, so later
     * results are ignored; a null caller callback is tolerated.
     */
    public class ShareResultCallBack implements IShareResultCallBack {

        private IShareResultCallBack mCallBack;

        public ShareResultCallBack(IShareResultCallBack callBack) {
            mCallBack = callBack;
        }

        private void releaseCallback() {
            mCallBack = null;
        }

        @Override
        public void onShareSuccess() {
            if (mCallBack != null) {
                mCallBack.onShareSuccess();
            }
            releaseCallback();
        }

        @Override
        public void onShareFail(ShareFailMsg shareFailMsg) {
            if (mCallBack != null) {
                mCallBack.onShareFail(shareFailMsg);
            }
            releaseCallback();
        }
    }

    /**
     * Used by ShareDialog to report the picked destination.
     */
    public interface OnShareDstTypeSelectListener {
        void onShareDstType(AbstractShareType shareDstType);
    }
}
