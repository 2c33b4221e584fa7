/*
 * Registers the "refreshToken" and "login" action names with their action classes for this account
 * provider.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.providers.account;

import com.ximalaya.ting.android.hybridview.provider.ActionProvider;

public class AccountProvider extends ActionProvider {

    public AccountProvider() {
        addAction("refreshToken", RefreshTokenAction.class);
        addAction("login", LoginAction.class);
    }
}
