/*
 * Process-wide lookup from a React context back to the XMReactView that uses it. XMReactView adds
 * itself in init and again in load, and removes itself in onHostDestroy. Keys are weak, so a view
 * that is garbage-collected also drops out.
 */
package com.ximalaya.reactnative.widgets;

import com.facebook.react.bridge.ReactContext;

import java.util.WeakHashMap;

public class ReactViewRegistry {

    /**
     * Used as a weak set: the Integer is a placeholder, and registering the same view twice only
     * overwrites it.
     */
    private WeakHashMap<XMReactView, Integer> views = new WeakHashMap<>();

    private ReactViewRegistry() {
    }

    public static ReactViewRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void register(XMReactView xmReactView) {
        views.put(xmReactView, 0);
    }

  /**
   * Linear scan comparing contexts by identity. If several views share a context, whichever
   * iteration reaches first is returned; null means no match.
   */
  public XMReactView findByContext(ReactContext reactContext) {
        for (XMReactView xmReactView : views.keySet()) {
            if (xmReactView != null && xmReactView.getReactApplicationContext() == reactContext) {
                return xmReactView;
            }
        }
        return null;

    }


    public void unregister(XMReactView xmReactView) {
        views.remove(xmReactView);
    }

    /**
     * Holder class delays creating the singleton until getInstance is first called.
     */
    private static class InstanceHolder {
        private static final ReactViewRegistry INSTANCE = new ReactViewRegistry();
    }
}
