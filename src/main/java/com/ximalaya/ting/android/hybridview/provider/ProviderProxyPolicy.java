package com.ximalaya.ting.android.hybridview.provider;

/**
 * Lets the host wrap each registered provider, e.g. to watch its calls. null keeps it unwrapped.
 */
public interface ProviderProxyPolicy {
    ActionProviderProxy proxy(String providerName, ActionProvider provider);
}
