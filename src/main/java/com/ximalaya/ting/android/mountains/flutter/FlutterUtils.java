/*
 * Development helpers for Flutter bundles. downloadZipFile starts its own thread, fetches the zip
 * over HTTP and unpacks each entry under bundleDir/bundleName, stopping at the first entry that
 * resolves outside that folder. The listener is told the outcome on the main thread through the
 * shared handler sMain, which safeToast also uses, so both may be called from any thread.
 */
package com.ximalaya.ting.android.mountains.flutter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Debug helpers for Flutter bundles: a toast from any thread, and the download of a bundle zip
 * from a developer's machine (http://&lt;ip&gt;/&lt;bundleName&gt;.zip) into bundleDir/&lt;bundleName&gt;.
 */
public class FlutterUtils {

    public interface OnFlutterBundleListener {
        void onSuccess();

        void onFail(Exception e);
    }

    /**
     * One handler on the main looper serves both the toasts and the listener callbacks.
     */
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    public static File bundleDir(Context context) {
        return new File(context.getFilesDir(), "flutter_bundles");
    }

    public static void safeToast(final Context context, final String text) {
        // The toast is posted even when the caller is already on the main thread, so it shows on a
        // later loop pass.
        sMain.post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }

    public static void downloadZipFile(final String ip, final String bundleName, final Context context,
                                       final OnFlutterBundleListener listener) {
        new Thread(() -> {
            try {
                File target = new File(bundleDir(context), bundleName);
                HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ip + "/" + bundleName + ".zip").openConnection();
                // Any status other than 200, redirects included, ends in onFail.
                if (connection.getResponseCode() != 200) {
                    throw new Exception("bundle download failed: " + connection.getResponseCode());
                }
                try (ZipInputStream zip = new ZipInputStream(connection.getInputStream())) {
                    ZipEntry entry;
                    // The trailing separator stops a sibling folder passing the prefix test. With
                    // target /f/b, the entry "../bX/a" resolves to /f/bX/a/, which does not start
                    // with /f/b/.
                    String base = target.getCanonicalPath() + File.separator;
                    while ((entry = zip.getNextEntry()) != null) {
                        File out = new File(target, entry.getName());
                        // An entry such as "../x" aborts the whole unpack; files already written
                        // stay in place.
                        if (!(out.getCanonicalPath() + File.separator).startsWith(base)) {
                            throw new Exception("bundle entry outside target: " + entry.getName());
                        }
                        if (entry.isDirectory()) {
                            out.mkdirs();
                            continue;
                        }
                        // Parent folders are created here because a file entry may come before its
                        // folder's entry, or the zip may have no folder entries.
                        out.getParentFile().mkdirs();
                        // A file of the same name is overwritten; files from an earlier bundle
                        // that are absent from this zip remain.
                        try (OutputStream os = new FileOutputStream(out)) {
                            copy(zip, os);
                        }
                    }
                }
                // Success is reported only after every entry has been written.
                sMain.post(listener::onSuccess);
            } catch (Exception e) {
                // Any exception, including I/O errors while unpacking, is reported once through
                // onFail.
                sMain.post(() -> listener.onFail(e));
            }
        }, "flutter-bundle-download").start();
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        // On a ZipInputStream, read returns -1 at the end of the current entry, so each call
        // copies exactly one entry.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
