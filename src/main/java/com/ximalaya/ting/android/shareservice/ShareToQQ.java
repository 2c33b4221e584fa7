/*
 * Shares to QQ through the Tencent SDK. doShare creates a Tencent instance, casts the stored model
 * to QQShareModel and sends its bundle either to a friend or to QZone. A single IUiListener turns
 * the SDK's complete, error and cancel calls into the base class's shareSuccess or shareFail.
 */
package com.ximalaya.ting.android.shareservice;

import android.app.Activity;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.ximalaya.ting.android.shareservice.base.IShareDstType;
import com.ximalaya.ting.android.shareservice.base.ShareFailMsg;
import com.ximalaya.ting.android.wxcallback.wxsharelogin.Constants;

public class ShareToQQ extends AbstractShareType {

    /**
     * Reused for every share by this object and also given to the model's lifecycle listener, so
     * both paths report through the same success and failure calls. Errors report code 1 and
     * cancels report code 2.
     */
    private IUiListener uiListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            shareSuccess();
        }

        @Override
        public void onError(UiError uiError) {
            shareFail(new ShareFailMsg(1,uiError.errorMessage));

        }

        @Override
        public void onCancel() {
            shareFail(new ShareFailMsg(2,"分享取消！"));

        }
    };

    @Override
    public void doShare(Activity activity) {

        Tencent tencent = Tencent.createInstance(Constants.QQ_APP_ID, activity.getApplicationContext());
        // Requires shareModel to be a QQShareModel; any other subtype fails this cast with a
        // ClassCastException.
        ShareModel.QQShareModel model = ((ShareModel.QQShareModel) shareModel);
        if (model.getSdkShareLifeCycleListener() != null) {
            model.getSdkShareLifeCycleListener().setTencentIUIListener(uiListener);
        }

        if (model.getDestType() == 0) {
            shareToQQFriend(tencent,activity,model);
        }else {
            shareToQQZone(tencent,activity,model);
        }
    }

    private void shareToQQFriend(Tencent tencent, Activity activity, ShareModel.QQShareModel model) {
        tencent.shareToQQ(activity, model.getBundle(), uiListener);
    }

    private void shareToQQZone(Tencent tencent, Activity activity, ShareModel.QQShareModel model) {
        tencent.shareToQzone(activity, model.getBundle(), uiListener);
    }

    public ShareToQQ(IShareDstType.IShareTypeEnum shareTypeEnum) {
        super(shareTypeEnum);
    }
}
