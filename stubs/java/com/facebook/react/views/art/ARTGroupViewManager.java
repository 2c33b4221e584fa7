/* Stand-in for React Native's views (only what the app's code relies on). */
package com.facebook.react.views.art;

/** "ARTGroup". */
public class ARTGroupViewManager extends ARTRenderableViewManager {
    public ARTGroupViewManager() {
        super("ARTGroup");
    }
}
