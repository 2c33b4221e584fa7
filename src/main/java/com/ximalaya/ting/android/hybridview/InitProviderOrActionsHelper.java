/*
 * Registers action providers with the ProviderManager singleton under service names. Constructing
 * it registers the built-in page, localStorage and ui providers. The static methods let callers
 * add more providers, either as a ready instance or as a class, or add a single action under a
 * service, all delegating to ProviderManager.
 */
package com.ximalaya.ting.android.hybridview;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ximalaya.ting.android.hybridview.provider.ActionProvider;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;
import com.ximalaya.ting.android.hybridview.provider.ProviderManager;
import com.ximalaya.ting.android.hybridview.provider.localstorage.LocalStorageProvider;
import com.ximalaya.ting.android.hybridview.provider.page.PageProvider;
import com.ximalaya.ting.android.hybridview.provider.ui.UIProvider;

public class InitProviderOrActionsHelper {
    public InitProviderOrActionsHelper(Application application) {
        Log.i("InitProvider", "init Actions");
        // Service names used here are the keys JsSdkBridge looks up, prefixed there by a version
        // when the call carries one.
        addProvider("page", PageProvider.class);
        addProvider("localStorage", LocalStorageProvider.class);
        addProvider("ui", UIProvider.class);
    }

    public static void addProvider(@NonNull String service, @NonNull ActionProvider provider) {
        ProviderManager.instance().setProvider(service, provider);
    }

    public static void addProvider(@NonNull String service, @NonNull Class<? extends ActionProvider> provider) {
        ProviderManager.instance().setProvider(service, provider);
    }

    public static void addAction(@NonNull String service, @NonNull String action, @NonNull BaseAction actionInstance) {
        ProviderManager.instance().setAction(service, action, actionInstance);
    }
}
