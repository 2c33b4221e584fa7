/*
 * Process-wide singleton holding the bridge configuration: context, network adapter, verify
 * config, a debug flag and the class whose construction registers providers and actions. init must
 * run first; it stores these values and initializes ProviderManager. initProviderOrActions, called
 * by the bridge on each dispatch, then instantiates the registration class lazily until one
 * construction succeeds.
 */
package com.ximalaya.ting.android.hybridview;

import android.app.Application;

import com.ximalaya.ting.android.hybridview.provider.JsSdkInitProviderOrActions;
import com.ximalaya.ting.android.hybridview.provider.ProviderManager;

import java.lang.reflect.InvocationTargetException;

public class JsSdkCoreManager {

    private Class<? extends JsSdkInitProviderOrActions> mProviderOrActionsContainerClass;
    /**
     * Volatile so the completed flag set on one thread is seen by bridge calls on others.
     */
    private volatile boolean hasInitProviderOrActions = false;
    private IJsSdkNetworkAdapter mIJsSdkNetworkAdapter;
    private android.content.Context mContext;
    /**
     * Separate from JsSdkEnv.isDebug, which is the flag the bridge's logging reads.
     */
    private boolean canDebug = false;
    /**
     * Default verification config used until setIJsVerifyConfig replaces it.
     */
    private IJsVerifyConfig mIJsVerifyConfig = new DefaultVerifyConfig();

    private JsSdkCoreManager() {
    }

    public void setDebug(boolean canDebug){
        this.canDebug = canDebug;
    }

    public boolean getCanDebug(){
        return canDebug;
    }

    private static class Holder {
        private static JsSdkCoreManager instance = new JsSdkCoreManager();
    }

    public static JsSdkCoreManager getInstance() {
        return Holder.instance;
    }

    public void init(android.content.Context context, Class<? extends JsSdkInitProviderOrActions> providerOrActionsContainerClass, IJsSdkNetworkAdapter mIJsSdkNetworkAdapter) {
        this.mContext = context;
        this.mProviderOrActionsContainerClass = providerOrActionsContainerClass;
        this.mIJsSdkNetworkAdapter = mIJsSdkNetworkAdapter;
        ProviderManager.init();
    }

    /**
     * With no class set nothing happens; a reflection failure is printed and leaves the flag
     * false, so the next call tries again.
     */
    public void initProviderOrActions() {
        if (!hasInitProviderOrActions) {
            if (null != mProviderOrActionsContainerClass) {
                try {
                    // The class needs a public constructor taking Application, and mContext is
                    // passed as that argument, so init should be given the Application.
                    mProviderOrActionsContainerClass.getConstructor(Application.class).newInstance(mContext);
                    hasInitProviderOrActions = true;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public IJsSdkNetworkAdapter getIJsSdkNetworkAdapter() {
        return mIJsSdkNetworkAdapter;
    }

    public android.content.Context getContext() {
        return mContext;
    }

    public IJsVerifyConfig getIJsVerifyConfig() {
        return mIJsVerifyConfig;
    }

    public void setIJsVerifyConfig(IJsVerifyConfig mIJsVerifyConfig) {
        this.mIJsVerifyConfig = mIJsVerifyConfig;
    }
}
