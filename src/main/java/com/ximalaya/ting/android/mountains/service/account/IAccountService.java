/*
 * Declares the account service: read and replace the current account, hand over or check its
 * access token, and log out.
 */
package com.ximalaya.ting.android.mountains.service.account;

import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.service.account.model.AccessTokenInfo;

/**
 * The signed-in account and its token.
 */
public interface IAccountService<T> {
    T getAccount();

    void updateAccount(T account);

    void toSetToken(AccessTokenInfo tokenInfo);

    void toCheckToken(IGetDataCallBack<Void> callBack);

    void toLogout();
}
