/*
 * Handles a JS call that opens a link inside the hybrid host. It reads the "url" parameter, fails
 * with "params error" when it is empty, and otherwise hands an intent carrying that URI to the
 * container's startPage.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;

import org.json.JSONObject;

public class OpenLinkAction extends BaseAction {

    @Override
    public void doAction(IhybridContainer hybridContainer, JSONObject param,
                         BaseJsSdkAction.AsyncCallback callback, Component component, String callBackId) {
        super.doAction(hybridContainer, param, callback, component, callBackId);
        String url = param.optString("url");
        if (TextUtils.isEmpty(url)) {
            callback.callback(NativeResponse.fail(-1L, "params error"));
            return;
        }

        Intent intent = new Intent();
        intent.setData(Uri.parse(url));
        // The response comes from startPage, so success depends on how the container resolves the
        // URI. No action is set on the intent, and exceptions are not caught here.
        callback.callback(hybridContainer.startPage(intent));
    }

    @Override
    public boolean needStatRunloop() {
        return false;
    }
}
