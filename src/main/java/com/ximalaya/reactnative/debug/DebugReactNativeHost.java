/*
 * Configures a React Native host with developer support always on. It registers the standard
 * packages, then this library's XMReactPackage, then any packages ReactNativeApi supplies, in that
 * order.
 */
package com.ximalaya.reactnative.debug;

import android.app.Application;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.ximalaya.reactnative.ReactNativeApi;
import com.ximalaya.reactnative.modules.XMReactPackage;
import com.ximalaya.reactnative.services.instance.ViewManagerProvider;

import java.util.ArrayList;
import java.util.List;

public class DebugReactNativeHost extends ReactNativeHost {

    public DebugReactNativeHost(Application application) {
        super(application);
    }

    @Override
    protected List<ReactPackage> getPackages() {
        List<ReactPackage> packages = new ArrayList();
        packages.add(new MainReactPackage());
        packages.add(new XMReactPackage());
        // A null or empty list from ReactNativeApi adds nothing; otherwise its packages follow the
        // two built-in ones.
        List<ReactPackage> providerPackages = ReactNativeApi.getReactPackages();
        if (providerPackages != null && providerPackages.size() > 0) {
            packages.addAll(providerPackages);
        }
        return packages;
    }

    @Override
    protected UIImplementationProvider getUIImplementationProvider() {
        return new ViewManagerProvider();
    }

    /**
     * Always true, so this host carries the developer tools DebugRNActivity uses for the options
     * dialog and the JS reload.
     */
    @Override
    public boolean getUseDeveloperSupport() {
        return true;
    }
}
