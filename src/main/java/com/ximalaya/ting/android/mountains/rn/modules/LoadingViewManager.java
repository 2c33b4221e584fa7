/*
 * Exposes an indeterminate spinner to React Native under the component name "LoadingView".
 */
package com.ximalaya.ting.android.mountains.rn.modules;

import android.widget.ProgressBar;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * "LoadingView": the spinning indicator JS shows while a page loads.
 */
public class LoadingViewManager extends SimpleViewManager<ProgressBar> {

    @Override
    public String getName() {
        // Must equal the component name that JS asks for.
        return "LoadingView";
    }

    @Override
    protected ProgressBar createViewInstance(ThemedReactContext reactContext) {
        ProgressBar progressBar = new ProgressBar(reactContext);
        // Indeterminate, so it animates without any progress value.
        progressBar.setIndeterminate(true);
        return progressBar;
    }
}
