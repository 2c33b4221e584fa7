/*
 * Resolves a font family name to a Typeface for React Native text, with a separate lookup for each
 * application context. In debug builds it first tries Downloads/xmrn/fonts on external storage.
 * Otherwise it checks the context's cache, then searches the assets/fonts folder of the bundle
 * loaded by the view registered for that context. Fonts found in a bundle are cached under the
 * context; fonts from the debug Downloads folder are not cached, so they are read from disk on
 * every lookup. Null is returned when nothing matches.
 */
package com.ximalaya.reactnative.services;

import android.graphics.Typeface;
import android.os.Environment;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.views.text.TypefaceProvider;
import com.ximalaya.reactnative.ReactNativeEnvironment;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.widgets.ReactViewRegistry;
import com.ximalaya.reactnative.widgets.XMReactView;

import java.io.File;
import java.util.HashMap;
import java.util.WeakHashMap;

public class CustomFontProvider implements TypefaceProvider {
    /**
     * Weak keys drop a context's cached fonts once nothing else references that context.
     */
    private WeakHashMap<ReactApplicationContext, TypefaceCache> typefaceCache = new WeakHashMap<>();

    /**
     * Order matters: the first extension with an existing file wins, so a .ttf shadows an .otf of
     * the same name.
     */
    private static final String[] fontExtensions = {
            ".ttf",
            ".otf"
    };

    private static class CustomFontProviderHolder {
        private static final CustomFontProvider INSTANCE = new CustomFontProvider();
    }

    public static CustomFontProvider getInstance() {
        return CustomFontProviderHolder.INSTANCE;
    }

    /**
     * Holds the fonts of one context; the map is created on the first put, so a cache that has
     * never been filled answers null.
     */
    private static class TypefaceCache {
        private HashMap<String, Typeface> typefaces;

        public Typeface getTypeface(String fontFamilyName) {
            if (typefaces == null) return null;
            return typefaces.get(fontFamilyName);
        }

        public void putTypeface(String fontFamilyName, Typeface typeface) {
            if (typefaces == null) {
                typefaces = new HashMap<>();
            }
            typefaces.put(fontFamilyName, typeface);
        }
    }

    private CustomFontProvider() {

    }

    @Override
    public Typeface getTypeface(ReactApplicationContext context, String font) {

        Typeface typeface = null;
        // The debug folder is checked before the cache, so a font placed there overrides a bundle
        // font already cached for this context.
        if (ReactNativeEnvironment.isDebug()) {
            typeface = loadFontFromDownloads(font);
            if (typeface != null) {
                return typeface;
            }
        }

        TypefaceCache cache = typefaceCache.get(context);
        if (cache != null) {
            typeface = cache.getTypeface(font);
            if (typeface != null) {
                return typeface;
            }
        }

        // A context with no registered view, or a view with no loaded bundle, skips the disk
        // search and yields null unless the cache hit above.
        XMReactView view = ReactViewRegistry.getInstance().findByContext(context);
        if (view != null) {
            Bundle2 bundle = view.getLoadedBundle();
            if (bundle != null) {
                for (String extension : fontExtensions) {
                    // The path is built by plain concatenation, so base dir "/data/b/" and font
                    // "Icon" first try "/data/b/assets/fonts/Icon.ttf", then ".otf".
                    StringBuilder pathBuilder = new StringBuilder(bundle.getBaseDir());
                    pathBuilder.append("assets/fonts/").append(font).append(extension);
                    File file = new File(pathBuilder.toString());
                    if (file.exists()) {
                        typeface = Typeface.createFromFile(file); // todo 需要try catch
                        break;
                    }
                }
            }
        }

        // Only hits are cached; a missing font is searched for on disk again at each call.
        if (typeface != null) {
            if (cache == null) {
                cache = new TypefaceCache();
                typefaceCache.put(context, cache);
            }
            cache.putTypeface(font, typeface);
        }
        return typeface;
    }

    private Typeface loadFontFromDownloads(String fontName) {
        // Reads the public Downloads directory only when external storage is mounted; in any other
        // state the lookup returns null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File rnDirectory = new File(downloadsDirectory, "xmrn/");
            if (rnDirectory.exists() && rnDirectory.isDirectory()) {
                // For font "Icon" this checks <Downloads>/xmrn/fonts/Icon.ttf, then Icon.otf.
                String fontsDirectoryPath = rnDirectory.getAbsolutePath() + File.separator + "fonts" + File.separator;
                for (String extension : fontExtensions) {
                    File fontFile = new File(fontsDirectoryPath + fontName + extension);
                    if (fontFile.exists()) {
                        return Typeface.createFromFile(fontFile); // todo 需要try catch
                    }
                }
            }
        }
        return null;
    }
}
