/*
 * Reads a bundle's "file" name from JSON and resolves it under an "rn" folder as a relative path.
 */
package com.ximalaya.reactnative.bundle;

import com.ximalaya.reactnative.bundlemanager.source.BundleException;

import java.io.File;

import org.json.JSONObject;

public class LocalBundle extends Bundle2 {

    private String fileName;

    public LocalBundle(JSONObject jsonObject) throws BundleException {
        super(jsonObject);
        fileName = jsonObject.optString("file", null);
    }

    public String getRelativePath() {
        // For example, "main.jsbundle" gives "rn/main.jsbundle" where the separator is "/".
        return "rn" + File.separator + fileName;
    }
}
