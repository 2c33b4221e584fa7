/* Stand-in for React Native's UI manager surface (the real one lays out through native Yoga). */
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.ReactApplicationContext;

/** Dispatches each event to JS at once (the real one batches per frame). */
public class EventDispatcher {
    private final ReactApplicationContext reactContext;

    public EventDispatcher(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public void dispatchEvent(Event event) {
        event.dispatch(reactContext.getJSModule(RCTEventEmitter.class));
        event.onDispose();
    }
}
