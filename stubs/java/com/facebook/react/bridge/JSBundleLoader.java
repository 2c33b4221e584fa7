/* Stand-in for React Native's bridge type (the native bridge cannot load on the JVM). */
package com.facebook.react.bridge;

/** Without a JS engine, loading a script means reading it; the source URL is returned. */
public abstract class JSBundleLoader {

    public static JSBundleLoader createFileLoader(final String fileName) {
        return new JSBundleLoader() {
            @Override
            public String loadScript(CatalystInstance instance) {
                instance.loadScriptFromFile(fileName, fileName);
                return fileName;
            }
        };
    }

    public abstract String loadScript(CatalystInstance instance);
}
