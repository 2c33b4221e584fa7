/*
 * Registers this app's hybrid providers under the names pages use: "http" and "account" map to the
 * app's own implementations, and "env" maps to the library's EnvProvider.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid;

import android.app.Application;

import com.ximalaya.ting.android.hybridview.InitProviderOrActionsHelper;
import com.ximalaya.ting.android.hybridview.provider.env.EnvProvider;
import com.ximalaya.ting.android.mountains.pages.hybrid.providers.account.AccountProvider;
import com.ximalaya.ting.android.mountains.pages.hybrid.providers.http.HttpProvider;

public class MountainsInitProviderOrActionsHelper extends InitProviderOrActionsHelper {

    public MountainsInitProviderOrActionsHelper(Application application) {
        super(application);

        // Registration happens in the constructor, so all three providers are in place as soon as
        // the helper exists.
        addProvider("http", HttpProvider.class);
        addProvider("account", AccountProvider.class);
        addProvider("env", EnvProvider.class);
    }


}
