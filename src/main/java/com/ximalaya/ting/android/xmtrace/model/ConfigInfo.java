/*
 * Models the config version check: OsInfo is what a request describes per config (native or an RN
 * bundle with its version), VersionInfo is what the server answers per config and what is stored
 * as the version on disk, and VersionInfos wraps a list of those answers.
 */
package com.ximalaya.ting.android.xmtrace.model;

import android.text.TextUtils;

import java.util.List;

/** Version check request and answer for the trace config of the app and of RN bundles. */
public class ConfigInfo {
    public static final int TYPE_NATIVE = 1;
    public static final int TYPE_RN = 2;

    public static class OsInfo {
        public int type;
        public String version;
        public String bundle;

        public OsInfo(int type, String version, String bundle) {
            this.type = type;
            this.version = version;
            this.bundle = bundle;
        }
    }

    public static class VersionInfo {
        /**
         * Integer rather than int, so a missing type stays null when read from JSON.
         */
        public Integer type;
        public String versionValue;
        public int cid;
        public String bundle;
        public String bundleVersion;

        public VersionInfo(Integer type, String versionValue, int cid) {
            this.type = type;
            this.versionValue = versionValue;
            this.cid = cid;
        }

        public String getBundle() {
            return bundle;
        }

        public void setBundle(String bundle) {
            this.bundle = bundle;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof VersionInfo && TextUtils.equals(versionValue, ((VersionInfo) o).versionValue)
                    && TextUtils.equals(bundle, ((VersionInfo) o).bundle);
        }

        @Override
        public int hashCode() {
            // Uses only versionValue, which keeps objects that are equal by equals in the same
            // hash bucket.
            return versionValue == null ? 0 : versionValue.hashCode();
        }
    }

    public static class VersionInfos {
        public List<VersionInfo> data;
    }
}
