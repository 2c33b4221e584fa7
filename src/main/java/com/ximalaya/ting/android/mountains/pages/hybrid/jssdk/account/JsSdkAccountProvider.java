/*
 * Provider that offers one action, getUserInfo, handled by JsSdkGetUserInfoAction.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.account;

import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkProvider;

public class JsSdkAccountProvider extends BaseJsSdkProvider {
    public JsSdkAccountProvider() {
        addAction("getUserInfo", JsSdkGetUserInfoAction.class);
    }
}
