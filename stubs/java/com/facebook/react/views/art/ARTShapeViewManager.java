/* Stand-in for React Native's views (only what the app's code relies on). */
package com.facebook.react.views.art;

/** "ARTShape". */
public class ARTShapeViewManager extends ARTRenderableViewManager {
    public ARTShapeViewManager() {
        super("ARTShape");
    }
}
