/*
 * Wraps another ActionProvider and forwards every registration, lookup and execution call to it,
 * so subclasses can override single methods to add behavior around the wrapped provider.
 * getProviderName and setProviderName are inherited rather than forwarded, so they read and write
 * the proxy's own name field instead of the wrapped provider's.
 */
package com.ximalaya.ting.android.hybridview.provider;

import com.ximalaya.ting.android.hybridview.IJsSdkContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.NoProguard;

import org.json.JSONObject;

public class ActionProviderProxy extends ActionProvider implements NoProguard {

    /**
     * The wrapped provider receives every forwarded call and holds the action maps that are
     * actually used.
     */
    protected final ActionProvider provider;

    public ActionProviderProxy(ActionProvider provider) {
        this.provider = provider;
    }

    @Override
    public void addAction(String actionName, BaseJsSdkAction action) {
        provider.addAction(actionName, action);
    }

    @Override
    public void addAction(String actionName, Class<? extends BaseJsSdkAction> cls) {
        provider.addAction(actionName, cls);
    }

    @Override
    public void addAction(String actionName, BaseJsSdkAction action, String apiVersion) {
        provider.addAction(actionName, action, apiVersion);
    }

    @Override
    public void setAction(String actionName, BaseJsSdkAction action) {
        provider.setAction(actionName, action);
    }

    
    @Override
    public NativeResponse execSync(IJsSdkContainer hybridContainer, String actionName, JSONObject args, String pageUrl) {
        return provider.execSync(hybridContainer, actionName, args, pageUrl);
    }

    @Override
    public void exec(IJsSdkContainer hybridContainer, String actionName, JSONObject args, String pageUrl, BaseJsSdkAction.AsyncCallback callback) {
        provider.exec(hybridContainer, actionName, args, pageUrl, callback);
    }

    @Override
    public BaseJsSdkAction getAction(String actionName) {
        return provider.getAction(actionName);
    }

}
