/*
 * Describes the base bundle packaged inside the app's assets under the rn folder, using the file
 * name taken from the JSON "file" key. Availability is checked by reading the whole asset stream
 * and comparing its MD5 with the expected md5. The result is remembered in the inherited state
 * field.
 */
package com.ximalaya.reactnative.bundle;

import com.ximalaya.reactnative.ReactNativeEnvironment;
import com.ximalaya.reactnative.bundlemanager.source.BundleException;
import com.ximalaya.reactnative.utils.IoUtils;
import com.ximalaya.reactnative.utils.Logger2;
import com.ximalaya.reactnative.utils.Md5Utils;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class AssetBaseBundle extends BaseBundle2 {
    private String fileName;

    public AssetBaseBundle(JSONObject jsonObject) throws BundleException {
        super(jsonObject);
        fileName = jsonObject.optString("file", null);
    }

    @Override
    public String getFilePath() {
        return "assets://" + getAssetPath();
    }

    @Override
    public boolean isAvailable() {
        // Only state 0 runs the check: a match stores 1 and a mismatch stores -1, and later calls
        // return the stored answer. If opening, reading or hashing throws, state stays 0, so the
        // next call tries again.
        if (state == 0) {
            InputStream baseInputStream = null;
            try {
                baseInputStream = ReactNativeEnvironment.getApplication().getAssets().open(getAssetPath());
                state = getMd5().equals(Md5Utils.md5(IoUtils.readStream(baseInputStream))) ? 1 : -1;
            } catch (Exception e) {
                Logger2.error("valid base bundle from assets error", e);
            } finally {
                IoUtils.close(baseInputStream);
            }
        }

        return state == 1;
    }

    private String getAssetPath() {
        return "rn" + File.separator + fileName;
    }
}
