/*
 * Points a bundle at a folder named after its id inside the public Downloads/xmrn directory, with
 * entry <id>.bundle, a fixed high version, an empty md5 and force set. It always claims to be
 * newer than any other bundle.
 */
package com.ximalaya.reactnative.bundle;

import android.os.Environment;

import com.ximalaya.reactnative.bundlemanager.source.BundleException;

import java.io.File;

public class DownloadsBundle extends Bundle2 {
    public DownloadsBundle(String id) throws BundleException {
        super(id,
                "10000.0.0",
                id + ".bundle",
                null,
                "",
                true);
    }

    @Override
    public String getBaseDir() {
        // Returns null when external storage is not mounted or Downloads/xmrn is not an existing
        // directory; otherwise the path ends with a separator, as getFilePath needs.
        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "xmrn/");
            if (file.exists() && file.isDirectory()) {
                return file.getAbsolutePath() + File.separator + getBundleName() + File.separator;
            }
        }

        return null;
    }

    @Override
    public boolean isNewerThan(Bundle2 other) {
        return true;
    }

}
