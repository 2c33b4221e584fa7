package com.ximalaya.ting.android.opensdk.auth.call;

import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;

import java.util.HashMap;

/**
 * Exchanges the code the sign-in page granted ({@code sso_code}, {@code redirect_uri}) for the
 * token's answer.
 */
public interface IXmSimpleLoginCallBack {
    void request(HashMap<String, String> params, IDataCallBack<String> callBack);
}
