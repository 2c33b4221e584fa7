/*
 * Callback interface, passed through XMReactView.load, for React back-press notifications.
 */
package com.ximalaya.reactnative.widgets;

public interface ReactBackPressListener {
    void onReactBackPressed();
}
