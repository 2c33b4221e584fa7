/*
 * Base for each share destination. It reads its display data from the enum it was built with. It
 * stores the model and callback for each share, then hands control to the subclass's doShare.
 * Subclasses report back through shareSuccess or shareFail. After releaseData, any later report is
 * dropped.
 */
package com.ximalaya.ting.android.shareservice;

import android.app.Activity;

import com.ximalaya.ting.android.shareservice.base.IShareDstType;
import com.ximalaya.ting.android.shareservice.base.IShareResultCallBack;
import com.ximalaya.ting.android.shareservice.base.ShareFailMsg;

/**
 * One share destination: its title, icon, order and platform code come from its IShareTypeEnum;
 * a share keeps the model and the callback until the result is reported or the data released.
 */
public abstract class AbstractShareType implements IShareDstType {

    /**
     * Fixed at construction; each getter below reads from it.
     */
    private final IShareTypeEnum shareTypeEnum;
    protected ShareModel shareModel;
    protected IShareResultCallBack shareCallback;

    public AbstractShareType(IShareTypeEnum shareTypeEnum) {
        this.shareTypeEnum = shareTypeEnum;
    }

    public int getIconResId() {
        return shareTypeEnum.getIconResId();
    }

    public String getTitle() {
        return shareTypeEnum.getTitle();
    }

    public int getIndex() {
        return shareTypeEnum.getIndex();
    }

    public String getEnName() {
        return shareTypeEnum.getEnName();
    }

    @Override
    public void doShareAction(Activity activity, ShareModel model, IShareResultCallBack shareCallback) {
        // Both are stored before doShare runs, so the subclass can read them and report results
        // later.
        this.shareModel = model;
        this.shareCallback = shareCallback;
        doShare(activity);
    }

    protected abstract void doShare(Activity activity);

    @Override
    public void shareFail(ShareFailMsg failMsg) {
        // The callback is null before a share starts and after releaseData; then the report is
        // dropped.
        if (shareCallback != null) shareCallback.onShareFail(failMsg);
    }

    @Override
    public void shareSuccess() {
        if (shareCallback != null) shareCallback.onShareSuccess();
    }

    @Override
    public void releaseData() {
        // Dropping the references lets the model and callback be collected once the share is over.
        shareModel = null;
        shareCallback = null;
    }
}
