/*
 * Supplies a base bundle read from Downloads/xmrn/base.bundle on external storage, with a fixed
 * high version and an empty md5. It counts as available as soon as that file exists, skipping its
 * parent's MD5 check and cached state. It always reports itself as newer.
 */
package com.ximalaya.reactnative.bundle;

import android.os.Environment;

import java.io.File;

public class ExternalBaseBundle extends BaseBundle2 {

    public ExternalBaseBundle() {
        super("base.bundle",
                "10000.0.0",
                "base.bundle",
                null,
                "",
                true);
    }

    /**
     * Unlike DownloadsBundle, this path has no trailing separator, because getFilePath adds one
     * itself.
     */
    @Override
    public String getBaseDir() {
        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "xmrn/");
            if (file.exists() && file.isDirectory()) {
                return file.getAbsolutePath();
            }
        }

        return null;
    }

    @Override
    public boolean isAvailable() {
        return new File(getFilePath()).exists();
    }

    @Override
    public String getFilePath() {
        return getBaseDir() + File.separator + getBundleName();
    }

    @Override
    public boolean isNewerThan(Bundle2 other) {
        return true;
    }


}
