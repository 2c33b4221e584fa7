package com.ximalaya.ting.android.hybridview.provider;

import android.app.Application;

import com.ximalaya.ting.android.hybridview.constant.JsSdkConstants;
import com.ximalaya.ting.android.hybridview.provider.common.ConfigAction;

/**
 * Registrar of the JS SDK (_xmJsBridge) providers. Their keys carry the "oxm_" prefix that the
 * page's version field adds, so they don't collide with the YA providers of the same name.
 */
public class JsSdkInitProviderOrActions {

    public JsSdkInitProviderOrActions(Application application) {
        ProviderManager.instance().setAction(JsSdkConstants.JS_API_VERSION + "common", "config", new ConfigAction());
    }

    public void addProvider(String service, Class<? extends ActionProvider> provider) {
        ProviderManager.instance().setProvider(JsSdkConstants.JS_API_VERSION + service, provider);
    }
}
