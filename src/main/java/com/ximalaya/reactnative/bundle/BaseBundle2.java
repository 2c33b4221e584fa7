/*
 * Models the shared base bundle, whose name is fixed as base.bundle and whose default file sits at
 * dataDir/__baseBundle/<version>/base.bundle. Availability combines the parent's file-exists check
 * with an MD5 comparison of that file, and the outcome is kept in state.
 */
package com.ximalaya.reactnative.bundle;

import com.ximalaya.reactnative.ReactNativeEnvironment;
import com.ximalaya.reactnative.bundlemanager.source.BundleException;
import com.ximalaya.reactnative.utils.Md5Utils;

import java.io.File;

import org.json.JSONObject;

public class BaseBundle2 extends Bundle2 {
    protected int state;

    public BaseBundle2(JSONObject jsonObject) throws BundleException {
        super(jsonObject);
    }

    @Override
    public String getFilePath() {
        return ReactNativeEnvironment.getDataDir() + File.separator + "__baseBundle" + File.separator + getVersion() + File.separator + getBundleName();
    }

    @Override
    public boolean isAvailable() {
        // A failed check (-1) runs again on every call, so a file that appears or is repaired
        // later can still pass; only a match (1) is kept for good.
        if (state <= 0) {
            state = super.isAvailable() ? (getMd5().equals(Md5Utils.md5(new File(getFilePath()))) ? 1 : -1) : -1;
        }

        return state == 1;
    }

    @Override
    public boolean isSameBundle(Bundle2 other) {
        // Compared by version alone, since every base bundle has the same name.
        return other != null && getVersion().equals(other.getVersion());
    }

    @Override
    public String getBundleName() {
        return "base.bundle";
    }

    public BaseBundle2(String bundleName, String version, String entry, String url, String md5, boolean force) {
        super(bundleName, version, entry, url, md5, force);
    }
}
