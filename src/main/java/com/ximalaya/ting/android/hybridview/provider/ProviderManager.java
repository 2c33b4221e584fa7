/*
 * Process-wide registry that maps provider names to ActionProviders and creates them lazily from
 * registered classes. init must run before instance() returns anything other than null. Calling
 * init again keeps the existing registry, and the policy form of init replaces the proxy policy.
 * Every provider stored through setProvider is first offered to the proxy policy, and a non-null
 * proxy is stored in its place, so getProvider may return an ActionProviderProxy. setAction
 * creates a plain ActionProvider for an unknown name before storing the action.
 */
package com.ximalaya.ting.android.hybridview.provider;

import com.ximalaya.ting.android.hybridview.NoProguard;

import java.util.HashMap;

public class ProviderManager implements NoProguard {

    private static ProviderManager instance;

    private HashMap<String, ActionProvider> providerMap;
    private HashMap<String, Class<? extends ActionProvider>> providerClassMap;
    private ProviderProxyPolicy proxyPolicy;

    private ProviderManager() {
        providerMap = new HashMap<String, ActionProvider>();
        providerClassMap = new HashMap<String, Class<? extends ActionProvider>>();
    }

    public static ProviderManager instance() {
        return instance;
    }

    /**
     * 获取Provider
     */
    public ActionProvider getProvider(String jsbProviderName) {
        ActionProvider provider = providerMap.get(jsbProviderName);
        if (provider == null) {
            try {
                if (providerClassMap.containsKey(jsbProviderName)) {
                    Class<? extends ActionProvider> cls = providerClassMap.get(jsbProviderName);
                    provider = cls.newInstance();
                    // The name is set on the new instance before it is wrapped, so a proxy holds
                    // the name only on the wrapped provider.
                    provider.setProviderName(jsbProviderName);

                    setProvider(jsbProviderName, provider);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reads the map again so the caller gets the stored, possibly proxied, object rather than
        // the raw new instance; a failed creation gives null.
        return providerMap.get(jsbProviderName);
    }

    /**
     * 设置 action
     */
    public void setAction(String jsbProviderName, String jsbActionName, BaseJsSdkAction action) {
        if (jsbProviderName == null || jsbActionName == null)
            return;
        if (action != null) {
            ActionProvider actionProvider = getProvider(jsbProviderName);
            if (actionProvider == null) {
                actionProvider = new ActionProvider();
                setProvider(jsbProviderName, actionProvider);
            }
            actionProvider.setAction(jsbActionName, action);
        }
    }

    /**
     * 延迟set provider
     *
     * @param providerName provider名称
     * @param cls          延迟加载的class
     */
    public void setProvider(String providerName, Class<? extends ActionProvider> cls) {
        providerClassMap.put(providerName, cls);
        // Drops any cached instance so the new class is used on the next getProvider.
        providerMap.remove(providerName);
    }

    /**
     * set provider
     */
    public void setProvider(String jsbProviderName, ActionProvider provider) {
        if (provider != null) {
            // A policy set after a provider was stored does not wrap that provider afterwards.
            if (proxyPolicy != null) {
                ActionProviderProxy proxy = proxyPolicy.proxy(jsbProviderName, provider);
                if (proxy != null) {
                    provider = proxy;
                }
            }
            providerMap.put(jsbProviderName, provider);
        }
    }

    /**
     * set多个provider
     */
    public void setProvider(HashMap<String, ActionProvider> map) {
        if (map != null) {
            for (String actionProviderName : map.keySet()) {
                if (actionProviderName != null && map.get(actionProviderName) != null)
                    setProvider(actionProviderName, map.get(actionProviderName));
            }
        }
    }

    /**
     * 初始化并设置代理策略
     */
    public static void init(ProviderProxyPolicy policy) {
        if (instance == null) {
            instance = new ProviderManager();
        }
        instance.proxyPolicy = policy;
    }

    /**
     * 初始化
     */
    public static void init() {
        if (instance == null) {
            instance = new ProviderManager();
        }
    }
}
