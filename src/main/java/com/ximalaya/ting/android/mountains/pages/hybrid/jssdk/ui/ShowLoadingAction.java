/*
 * Shows the shared loading dialog for the page's showLoading call, replacing any one already
 * shown, and answers success at once. Reset and destroy hide it through the same shared manager.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui;

import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog.LoadingDialogManager;

import org.json.JSONObject;

public class ShowLoadingAction extends BaseAction {
    @Override
    public void doAction(IhybridContainer container, JSONObject data, BaseJsSdkAction.AsyncCallback callback, Component comp, String tag) {
        super.doAction(container, data, callback, comp, tag);
        // The icon is off unless the page sets showIcon to true.
        boolean showIcon = data.optBoolean("showIcon", false);
        // The page's text field becomes the dialog title; it is an empty string when absent.
        String title = data.optString("text");
        // The manager is a singleton, so an open dialog is hidden first and only one shows at a
        // time.
        if (LoadingDialogManager.getInstance().isShowing()) {
            LoadingDialogManager.getInstance().hideProgressDialog();
        }
        LoadingDialogManager.getInstance().showProgressDialog(container.getActivityContext(), title, showIcon);
        // Success is sent as soon as the dialog is asked to show, without waiting on the user.
        callback.callback(NativeResponse.success());
    }

    @Override
    public void reset(IhybridContainer container) {
        super.reset(container);
        dismissDialog();
    }

    @Override
    public void onDestroy(IhybridContainer container) {
        dismissDialog();
        super.onDestroy(container);
    }

    private void dismissDialog() {
        // Because the manager is shared, this also hides a loading dialog shown by any other
        // caller.
        LoadingDialogManager.getInstance().hideProgressDialog();
    }


    @Override
    public boolean needStatRunloop() {
        return false;
    }
}
