/*
 * Answers a hybrid page's login question. The account service is looked up by its "account" name,
 * and a user counts as signed in only with a positive uid. The answer goes back through the
 * callback as {isLogin: ...}.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.providers.account;

import com.ximalaya.android.router.Router;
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

/**
 * account.login, asked by a component page that needs a signed-in user: answers {isLogin: true}
 * when the user is signed in, else opens the login page and answers {isLogin: false}.
 */
public class LoginAction extends BaseAction {

    @Override
    public void doAction(IhybridContainer container, JSONObject data, BaseJsSdkAction.AsyncCallback callback, Component component, String webUrl) {
        super.doAction(container, data, callback, component, webUrl);
        IAccountService accountService = (IAccountService) ServiceManager.getInstance().getService("account");
        // A missing service counts the same as a missing account, so the answer is false rather
        // than a crash.
        Account account = accountService == null ? null : (Account) accountService.getAccount();
        boolean isLogin = account != null && account.getUid() > 0;
        if (!isLogin) {
            // This only opens the login page. The answer below is sent at once and is still false;
            // it does not wait for the user to sign in.
            container.startPage(Router.createIntent("login"));
        }
        try {
            JSONObject result = new JSONObject();
            result.put("isLogin", isLogin);
            callback.callback(NativeResponse.success(result));
        } catch (JSONException e) {
            callback.callback(NativeResponse.fail());
        }
    }

    @Override
    public boolean needStatRunloop() {
        return false;
    }
}
