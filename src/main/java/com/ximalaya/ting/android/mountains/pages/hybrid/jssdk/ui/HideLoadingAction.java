/*
 * Hides the loading indicators for the page's hideLoading call. The tip view is hidden only when
 * the last loaded URL's host is component.xm. The shared loading dialog is always hidden, and
 * success is always sent.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui;

import android.net.Uri;

import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.dialog.LoadingDialogManager;

import org.json.JSONObject;

public class HideLoadingAction extends BaseAction {

    @Override
    public void doAction(IhybridContainer container, JSONObject data, BaseJsSdkAction.AsyncCallback callback, Component comp, String tag) {
        super.doAction(container, data, callback, comp, tag);
        // Uri.parse on the container's last loaded URL supplies the host for the component.xm
        // test.
        Uri currentUrl = Uri.parse(container.getWebViewLastLoadUrl());
        if ("component.xm".equals(currentUrl.getHost())) {
            container.getTipView().hide(200);
        }
        // Hidden through the singleton shared with ShowLoadingAction, whether or not a dialog is
        // showing.
        LoadingDialogManager.getInstance().hideProgressDialog();
        callback.callback(NativeResponse.success());
    }

    @Override
    public boolean needStatRunloop() {
        return false;
    }
}
