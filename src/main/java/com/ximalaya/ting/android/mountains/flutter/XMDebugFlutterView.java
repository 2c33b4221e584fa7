package com.ximalaya.ting.android.mountains.flutter;

import android.content.Context;
import android.util.AttributeSet;

import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterRunArguments;
import io.flutter.view.FlutterView;

/**
 * A Flutter view for debugging that can run a bundle that FlutterUtils downloaded into
 * FlutterUtils.bundleDir instead of the packaged one.
 */
public class XMDebugFlutterView extends FlutterView {
    private String mBundlePath;

    public XMDebugFlutterView(Context context, AttributeSet attrs, FlutterNativeView nativeView) {
        super(context, attrs, nativeView);
    }

    /** Name to folder of each downloaded bundle, by name. */
    public Map<String, String> getBundlePaths() {
        Map<String, String> paths = new LinkedHashMap<>();
        File[] dirs = FlutterUtils.bundleDir(getContext()).listFiles(File::isDirectory);
        if (dirs != null) {
            java.util.Arrays.sort(dirs);
            for (File dir : dirs) {
                paths.put(dir.getName(), dir.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * Runs the bundle in the given folder, and keeps it as the one to run. The view already runs
     * the app's bundle, so the engine's flag for a running application is cleared first (it is
     * private to FlutterNativeView, hence the reflection).
     */
    public void runFromBundleFirst(String bundlePath) {
        mBundlePath = bundlePath;
        try {
            Field running = FlutterNativeView.class.getDeclaredField("applicationIsRunning");
            running.setAccessible(true);
            running.setBoolean(getFlutterNativeView(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FlutterRunArguments args = new FlutterRunArguments();
        args.bundlePath = bundlePath;
        args.entrypoint = "main";
        runFromBundle(args);
    }

    /** Forgets the chosen bundle, so that the next run takes a fresh one. */
    public void resetPath() {
        mBundlePath = null;
    }

    public String getBundlePath() {
        return mBundlePath;
    }
}
