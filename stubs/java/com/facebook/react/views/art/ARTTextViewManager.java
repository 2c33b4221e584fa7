/* Stand-in for React Native's views (only what the app's code relies on). */
package com.facebook.react.views.art;

/** "ARTText". */
public class ARTTextViewManager extends ARTRenderableViewManager {
    public ARTTextViewManager() {
        super("ARTText");
    }
}
