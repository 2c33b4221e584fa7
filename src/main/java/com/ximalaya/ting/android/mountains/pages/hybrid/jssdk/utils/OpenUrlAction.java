/*
 * Opens the "url" parameter with an ACTION_VIEW intent started from the container activity,
 * outside the hybrid page. An empty url fails with "params error". If startActivity throws, for
 * example when no app can handle the URI, the page gets an "open browser fail" response instead of
 * the exception propagating.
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

public class OpenUrlAction extends BaseAction {

    @Override
    public void doAction(IhybridContainer hybridContainer, JSONObject param,
                         BaseJsSdkAction.AsyncCallback callback, Component component, String callBackId) {
        super.doAction(hybridContainer, param, callback, component, callBackId);
        String url = param.optString("url");
        if (TextUtils.isEmpty(url)) {
            callback.callback(NativeResponse.fail(-1L, "params error"));
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            hybridContainer.getActivityContext().startActivity(intent);
            // Success only means the activity was launched, not that the link was loaded.
            callback.callback(NativeResponse.success());
        } catch (Exception e) {
            e.printStackTrace();
            callback.callback(NativeResponse.fail(-1L, "open browser fail"));
        }
    }

    @Override
    public boolean needStatRunloop() {
        return false;
    }
}
