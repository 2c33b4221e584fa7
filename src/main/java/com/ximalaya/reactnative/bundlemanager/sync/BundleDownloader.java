package com.ximalaya.reactnative.bundlemanager.sync;

import android.content.Context;

import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.utils.FileUtils2;
import com.ximalaya.reactnative.utils.Logger2;
import com.ximalaya.reactnative.utils.Md5Utils;
import com.ximalaya.reactnative.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts a fetched bundle file in its place once its md5 matches the config: a base bundle is the
 * script itself, a business bundle a zip unpacked into its version directory.
 */
public class BundleDownloader {
    private final Context context;

    public BundleDownloader(Context context) {
        this.context = context;
    }

    public boolean download(File file, Bundle2 bundle) throws IOException {
        String md5 = Md5Utils.md5(file);
        if (md5 == null || !md5.equalsIgnoreCase(bundle.getMd5())) {
            Logger2.error("[install] md5 mismatch for " + bundle.getBundleName() + ": " + md5);
            return false;
        }
        if (bundle instanceof BaseBundle2) {
            File target = new File(bundle.getFilePath());
            FileUtils2.delete(target.getParentFile());
            target.getParentFile().mkdirs();
            copy(file, target);
        } else {
            File dir = new File(bundle.getBaseDir());
            FileUtils2.delete(dir);
            dir.mkdirs();
            ZipUtils.unzip(file.getAbsolutePath(), dir.getAbsolutePath());
        }
        return bundle.isAvailable();
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
