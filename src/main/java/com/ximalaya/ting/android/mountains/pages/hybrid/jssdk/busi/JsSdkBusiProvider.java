/*
 * Provider that registers the aliVeriFace action, handled by AliVerifyFaceAction.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.busi;

import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkProvider;

public class JsSdkBusiProvider extends BaseJsSdkProvider {

    public JsSdkBusiProvider(){
        addAction("aliVeriFace", AliVerifyFaceAction.class);
    }
}
