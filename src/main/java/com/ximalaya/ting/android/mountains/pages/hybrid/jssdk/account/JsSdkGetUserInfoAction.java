/*
 * Answers the page's getUserInfo call with the signed-in account, read from the app's service
 * registry and sent back as JSON.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.account;

import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkAction;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class JsSdkGetUserInfoAction extends BaseAction {

    @Override
    public void doAction(IhybridContainer container, JSONObject data, BaseJsSdkAction.AsyncCallback callback, Component comp, String tag) {
        super.doAction(container,data, callback, comp, tag);
        // The service is found by the key account and cast at once. A missing service or a null
        // account throws here, before any callback.
        IAccountService accountService = (IAccountService) ServiceManager.getInstance().getService("account");
        Account account = (Account) accountService.getAccount();
        try {
            // The account is turned into a JSON string and parsed again into a JSONObject. If
            // parsing fails, only a stack trace is printed and the page gets no reply.
            callback.callback(NativeResponse.success(new JSONObject(account.toJsonString())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean needStatRunloop() {
        return false;
    }
}
