/*
 * Gives out an XMReactRootView for a bundle name. A view cached under that name is removed from
 * the map when handed out, so each cached view is returned at most once, and its context is
 * pointed at the requesting activity. Without a cached view, a new one is built around a holder
 * that the instance hub first prepares and then hands over.
 */
package com.ximalaya.reactnative.services.instance;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ximalaya.reactnative.context.ReflectiveContextWrapper;
import com.ximalaya.reactnative.utils.Logger2;
import com.ximalaya.reactnative.widgets.XMReactRootView;

import java.util.HashMap;

public class RootViewCache {

    private HashMap<String, XMReactRootView> views;

    private RootViewCache() {
        views = new HashMap<>();
    }

    public static RootViewCache getInstance() {
        return RootViewCacheHolder.INSTANCE;
    }

    public XMReactRootView getRootView(Activity activity, String bundleName) {
        // An empty name is only logged; the lookup and creation still go ahead with it.
        if (TextUtils.isEmpty(bundleName)) {
            Logger2.log("---getReactRootView---bundleName cannot be empty");
        }
        XMReactRootView reactRootView = views.remove(bundleName);
        if (reactRootView == null) {
            reactRootView = createRootView(activity, bundleName);
        } else {
            // hook the activity
            Context curContext = reactRootView.getContext();
            // Swapping the base context moves a reused view from the activity it was built with
            // onto the new one; a view with any other context type is returned unchanged.
            if (curContext instanceof ReflectiveContextWrapper) {
                ReflectiveContextWrapper contextWrapper = (ReflectiveContextWrapper) curContext;
                contextWrapper.replaceBaseContext(activity);
            }
        }
        return reactRootView;
    }

    private XMReactRootView createRootView(Context context, String bundleName) {
        // Preparing first lets a preload bundle be loaded in a listed holder, or the spare be
        // warmed, so the following acquire can take that instance instead of building a new one.
        ReactInstanceHub.getInstance().prepareBundle(bundleName);
        return new XMReactRootView(context, ReactInstanceHub.getInstance().acquireBundle(bundleName));
    }

    private static class RootViewCacheHolder {
        private static final RootViewCache INSTANCE = new RootViewCache();
    }

}
