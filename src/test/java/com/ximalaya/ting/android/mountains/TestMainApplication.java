package com.ximalaya.ting.android.mountains;

/**
 * The app as Robolectric runs it (Robolectric takes "Test" + the manifest's application class in
 * its place): a device's package manager gives every app a native library directory, Robolectric
 * gives none, and SoLoader's start in React Native (PlatformAPI.init) reads it.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getDir("lib", MODE_PRIVATE).getAbsolutePath();
        super.onCreate();
    }
}
