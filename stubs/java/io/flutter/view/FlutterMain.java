// Stand-in for the Flutter engine's io.flutter.view.FlutterMain (v1 embedding): there is no
// engine library to load; it keeps the order the engine demands (start, then complete) and
// names the bundle directory.
package io.flutter.view;

import android.content.Context;

public class FlutterMain {

    private static final String DEFAULT_FLUTTER_ASSETS_DIR = "flutter_assets";
    private static boolean started;

    public static void startInitialization(Context applicationContext) {
        started = true;
    }

    public static void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
    }

    /** The bundle directory, or null before startInitialization. */
    public static String findAppBundlePath(Context applicationContext) {
        return started ? DEFAULT_FLUTTER_ASSETS_DIR : null;
    }
}
