/* Stand-in for React Native's UI manager surface (the real one lays out through native Yoga). */
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.List;

/**
 * Builds a UIImplementation from either a view manager resolver or a list of view managers,
 * passing every argument straight through.
 */
public class UIImplementationProvider {

    public UIImplementation createUIImplementation(ReactApplicationContext reactContext,
                                                   UIManagerModule.ViewManagerResolver viewManagerResolver,
                                                   EventDispatcher eventDispatcher, int minTimeLeftInFrameForNonBatchedOperationMs) {
        return new UIImplementation(reactContext, viewManagerResolver, eventDispatcher, minTimeLeftInFrameForNonBatchedOperationMs);
    }

    public UIImplementation createUIImplementation(ReactApplicationContext reactContext, List<ViewManager> viewManagerList,
                                                   EventDispatcher eventDispatcher, int minTimeLeftInFrameForNonBatchedOperationMs) {
        return new UIImplementation(reactContext, viewManagerList, eventDispatcher, minTimeLeftInFrameForNonBatchedOperationMs);
    }
}
