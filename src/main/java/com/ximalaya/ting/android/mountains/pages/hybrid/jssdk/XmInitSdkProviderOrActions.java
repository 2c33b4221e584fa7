/*
 * Builds the JS SDK registry for the hybrid web view. Each provider class is registered under a
 * short name, and each provider then lists its own actions. The ui, account, nav and busi
 * providers are shown below; util is registered here as well.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk;

import android.app.Application;

import com.ximalaya.ting.android.hybridview.NoProguard;
import com.ximalaya.ting.android.hybridview.provider.JsSdkInitProviderOrActions;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.account.JsSdkAccountProvider;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.busi.JsSdkBusiProvider;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.nav.JsSdkNavProvider;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.ui.JsSdkUIProvider;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.JsSdkXmUtilProvider;

public class XmInitSdkProviderOrActions extends JsSdkInitProviderOrActions implements NoProguard {

    public XmInitSdkProviderOrActions(Application application) {
        // The parent constructor runs first and gets the application before any provider is added.
        super(application);
        // Classes are passed rather than instances, so the framework decides when each provider is
        // created.
        addProvider("ui", JsSdkUIProvider.class);
        addProvider("util", JsSdkXmUtilProvider.class);
        addProvider("account", JsSdkAccountProvider.class);
        addProvider("nav", JsSdkNavProvider.class);
        addProvider("busi",JsSdkBusiProvider.class);
    }

}
