/*
 * Provider that registers the back action, handled by BackAction.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.nav;

import com.ximalaya.ting.android.hybridview.provider.BaseJsSdkProvider;

public class JsSdkNavProvider extends BaseJsSdkProvider {

    public JsSdkNavProvider(){
        addAction("back", BackAction.class);
    }
}
