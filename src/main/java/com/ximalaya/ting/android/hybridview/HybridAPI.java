package com.ximalaya.ting.android.hybridview;

import android.app.Application;

import com.ximalaya.ting.android.hybridview.provider.ProviderManager;

/**
 * Entry of the hybrid (YA) bridge: the host registers its InitProviderOrActionsHelper subclass,
 * which is built the first time a page calls native code.
 */
public class HybridAPI {
    private static HybridAPI instance;

    private final Application application;
    private final Class<? extends InitProviderOrActionsHelper> helperClass;
    private volatile boolean hasInitProviderOrActions;

    private HybridAPI(Application application, Class<? extends InitProviderOrActionsHelper> helperClass) {
        this.application = application;
        this.helperClass = helperClass;
    }

    public static void init(Application application, Class<? extends InitProviderOrActionsHelper> helperClass) {
        HybridEnv.init(application);
        ProviderManager.init();
        instance = new HybridAPI(application, helperClass);
    }

    public static HybridAPI getInstance() {
        return instance;
    }

    public synchronized void initProviderOrActions() {
        if (hasInitProviderOrActions || helperClass == null) {
            return;
        }
        try {
            helperClass.getConstructor(Application.class).newInstance(application);
            hasInitProviderOrActions = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sign-in state is held by the host app, not here: a page that needs login always asks the
     * host's account.login action, which answers at once when the user is signed in.
     */
    public static boolean isLogin() {
        return false;
    }

    public static String jsVersion() {
        return HybridEnv.jsVersion();
    }
}
