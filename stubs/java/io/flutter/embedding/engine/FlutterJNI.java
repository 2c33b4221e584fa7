// Stand-in for the Flutter engine's io.flutter.embedding.engine.FlutterJNI: no native engine
// exists here, it only tracks whether its FlutterNativeView is attached.
package io.flutter.embedding.engine;

public class FlutterJNI {

    private boolean attached;

    public void attachToNative(boolean isBackgroundView) {
        attached = true;
    }

    public void detachFromNativeAndReleaseResources() {
        attached = false;
    }

    public boolean isAttached() {
        return attached;
    }
}
