/*
 * Holds one bundle's metadata, built either from a JSON description or from explicit values. The
 * JSON text is kept as given. File locations are derived lazily from the data directory, bundle
 * name, version and entry, and are then cached. Availability here only means the entry file exists
 * and is not a directory; subclasses add hash checks or other locations. Versions are ordered by a
 * dotted, mostly numeric comparison.
 */
package com.ximalaya.reactnative.bundle;

import com.ximalaya.reactnative.ReactNativeEnvironment;
import com.ximalaya.reactnative.bundlemanager.source.BundleException;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Bundle2 {
    /**
     * Stays -1 when the JSON has no id and for every bundle built from explicit values.
     */
    private long id = -1;
    private String cachedBaseDir;
    private String cachedFilePath;
    private String bundleName;
    private String version;
    private String entry;
    private String url;
    private String md5;
    private String json;
    private boolean force;
    /**
     * Defaults to true unless the JSON or the constructor says otherwise.
     */
    private boolean preload = true;
    private boolean diff = false;
    private String diffVersion;

    /**
     * getString throws JSONException when version or md5 is missing, and that is wrapped as
     * BundleException; every other key falls back to a default.
     */
    public Bundle2(JSONObject jsonObject) throws BundleException {
        try {
            id = jsonObject.optLong("id", -1);
            bundleName = jsonObject.optString("bundleName", null);
            version = jsonObject.getString("version");
            entry = jsonObject.optString("entry", null);
            url = jsonObject.optString("url", null);
            md5 = jsonObject.getString("md5");
            force = jsonObject.optBoolean("force", false);
            preload = jsonObject.optBoolean("preload", true);
            diff = jsonObject.optBoolean("diff", false);
            diffVersion = jsonObject.optString("diffVersion", null);
            json = jsonObject.toString();
        } catch (JSONException e) {
            throw new BundleException(e);
        }
    }

    public long getId() {
        return id;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Built once and then cached; entry is appended directly, so getBaseDir must end with a
     * separator, as the default one does.
     */
    public String getFilePath() {
        if (cachedFilePath == null) {
            cachedFilePath = getBaseDir() + entry;
        }
        return cachedFilePath;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public String getJson() {
        return json;
    }

    public boolean isForce() {
        return force;
    }

    public boolean isPreload() {
        return preload;
    }

    public boolean isDiff() {
        return diff;
    }

    public String getDiffVersion() {
        return diffVersion;
    }

    public boolean isAvailable() {
        File file = new File(getFilePath());
        return file.exists() && !file.isDirectory();
    }

    public String getBaseDir() {
        if (cachedBaseDir == null) {
            cachedBaseDir = ReactNativeEnvironment.getDataDir() + File.separator + bundleName +
                    File.separator + version + File.separator;
        }
        return cachedBaseDir;
    }

    /**
     * Requires this bundle's name and version to be non-null; both must equal the other bundle's.
     */
    public boolean isSameBundle(Bundle2 other) {
        if (other == null) return false;
        return bundleName.equals(other.bundleName) && version.equals(other.version);
    }

    public boolean isNewerThan(Bundle2 other) {
        if (other == null) return true;
        return compareVersions(getVersion(), other.getVersion()) > 0;
    }

    /**
     * id stays -1, json stays null, diff is false and diffVersion is null on this path.
     */
    public Bundle2(String bundleName, String version, String entry, String url, String md5, boolean force, boolean preload) {
        this.bundleName = bundleName;
        this.version = version;
        this.entry = entry;
        this.url = url;
        this.md5 = md5;
        this.force = force;
        this.preload = preload;
    }

    public Bundle2(String bundleName, String version, String entry, String url, String md5, boolean force) {
        this(bundleName, version, entry, url, md5, force, true);
    }

    /**
     * Compares dot-separated parts left to right, numeric pairs by value and the rest as strings.
     * If all shared parts are equal, the version with more parts is greater. For example, 1.10 vs
     * 1.9 gives 10 > 9, so the result is 1, and 1.2.0 vs 1.2 gives 1 by length.
     */
    private int compareVersions(String ver1, String ver2) {
        // A null version sorts before any non-null version.
        if (ver1 == null && ver2 == null) return 0;
        else if (ver1 == null) return -1;
        else if (ver2 == null) return 1;

        String[] av1 = ver1.split("\\.");
        String[] av2 = ver2.split("\\.");
        int minSize = Math.min(av1.length, av2.length);
        int a, b;

        for (int i = 0; i < minSize; i++) {
            try {
                a = Integer.parseInt(av1[i]);
                b = Integer.parseInt(av2[i]);
            } catch (Exception e) {
                // non-numeric parts are compared as text
                int c = av1[i].compareTo(av2[i]);
                if (c != 0) return c;
                continue;
            }

            if (a > b) {
                return 1;
            } else if (a < b) {
                return -1;
            }
        }

        return av1.length > av2.length ? 1 : (av1.length < av2.length ? -1 : 0);
    }
}
