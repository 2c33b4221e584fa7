/* Stand-in for React Native's views (only what the app's code relies on). */
package com.facebook.react.views.view;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

/** "RCTView", the plain container. */
public class ReactViewManager extends ViewGroupManager<ReactViewGroup> {
    @Override
    public String getName() {
        return "RCTView";
    }

    @Override
    protected ReactViewGroup createViewInstance(ThemedReactContext context) {
        return new ReactViewGroup(context);
    }
}
