// Stand-in for the Flutter engine's io.flutter.plugin.common.PluginRegistry (v1 embedding).
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterView;

public interface PluginRegistry {

    /** Claims pluginKey; a key can be claimed once per registry. */
    Registrar registrarFor(String pluginKey);

    boolean hasPlugin(String pluginKey);

    /**
     * Flutter's Registrar also has textures, lookupKeyForAsset, publish, and new-intent and
     * user-leave-hint listeners; this stub leaves them out.
     */
    interface Registrar {
        Activity activity();

        Context context();

        Context activeContext();

        BinaryMessenger messenger();

        FlutterView view();

        Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener);

        Registrar addActivityResultListener(ActivityResultListener listener);

        Registrar addViewDestroyListener(ViewDestroyListener listener);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface ViewDestroyListener {
        boolean onViewDestroy(FlutterNativeView view);
    }
}
