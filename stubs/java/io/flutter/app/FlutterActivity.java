// Stand-in for the Flutter engine's io.flutter.app.FlutterActivity (v1 embedding): an activity
// showing one FlutterView (from createFlutterView, or a plain one), running the app bundle's
// "main", and handing lifecycle, back, activity and permission results to the view.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterMain;
import io.flutter.view.FlutterRunArguments;
import io.flutter.view.FlutterView;

/**
 * Unlike Flutter's activity, this stub forwards no new intents, user-leave hints or low-memory
 * signals to the view.
 */
public class FlutterActivity extends Activity implements PluginRegistry {

    private FlutterView flutterView;

    public FlutterView getFlutterView() {
        return flutterView;
    }

    /** Override to supply the view; null gives a plain FlutterView. */
    public FlutterView createFlutterView(Context context) {
        return null;
    }

    @Override
    public final boolean hasPlugin(String key) {
        return flutterView.getPluginRegistry().hasPlugin(key);
    }

    @Override
    public final Registrar registrarFor(String pluginKey) {
        return flutterView.getPluginRegistry().registrarFor(pluginKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null shell arguments are passed here, while Flutter's activity takes them from the
        // launch intent.
        FlutterMain.ensureInitializationComplete(getApplicationContext(), null);
        flutterView = createFlutterView(this);
        if (flutterView == null) {
            flutterView = new FlutterView(this);
        }
        flutterView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(flutterView);
        String appBundlePath = FlutterMain.findAppBundlePath(getApplicationContext());
        // No initial route or intent-given bundle path is used here, unlike Flutter's activity.
        if (appBundlePath != null && !flutterView.getFlutterNativeView().isApplicationRunning()) {
            FlutterRunArguments args = new FlutterRunArguments();
            args.bundlePath = appBundlePath;
            args.entrypoint = "main";
            flutterView.runFromBundle(args);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        flutterView.onStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        flutterView.onPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        flutterView.onPause();
    }

    @Override
    protected void onStop() {
        flutterView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        flutterView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        flutterView.popRoute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!flutterView.getPluginRegistry().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        flutterView.getPluginRegistry().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
