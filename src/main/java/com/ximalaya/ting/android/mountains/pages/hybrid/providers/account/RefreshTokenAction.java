/*
 * Handles the page's refreshToken call by asking the app's "account" service to check the token
 * and reporting the outcome through the page's async callback. doAction runs the base-class step
 * first and then refreshToken. The callback fires from within the service's IGetDataCallBack, on
 * whatever thread the service invokes it. No field of the request data is read.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.providers.account;

import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;
import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;

import org.json.JSONObject;

public class RefreshTokenAction extends BaseAction {

    @Override
    public void doAction(IhybridContainer container, JSONObject data, BaseJsSdkAction.AsyncCallback callback, Component component, String webUrl) {
        super.doAction(container, data, callback, component, webUrl);
        refreshToken(container, data, callback, component, webUrl);
    }

    /**
     * The container, data, component and webUrl arguments are not used here, and the service's
     * result carries no value, so success sends an empty success response.
     */
    public void refreshToken(IhybridContainer container, JSONObject data, final BaseJsSdkAction.AsyncCallback callback, Component component, String webUrl) {
        IAccountService accountService = (IAccountService) ServiceManager.getInstance().getService("account");
        accountService.toCheckToken(new IGetDataCallBack<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                callback.callback(NativeResponse.success());
            }

            @Override
            public void onError(int code, String message) {
                // The service's error code and message are passed through unchanged, so the page
                // sees the same values the account service reported.
                callback.callback(NativeResponse.fail(code, message));
            }
        });
    }

    @Override
    public boolean needStatRunloop() {
        return false;
    }
}
