/*
 * Sends at most one bundleLanded statistics event per instance, flagged as success or failure,
 * with the bundle name and version. Failures also carry the error message and the errorFramework
 * flag. Name, version and flag must be set before the first report.
 */
package com.ximalaya.reactnative.stats;

import com.ximalaya.reactnative.services.statistics.StatisticsManager;

import java.util.HashMap;

public class BundleLandedReporter {
    private String bundleName;
    private String bundleVersion;
    private boolean errorFramework;
    private String errorMsg;

    private boolean reported;

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public void setBundleVersion(String bundleVersion) {
        this.bundleVersion = bundleVersion;
    }

    public void setErrorFramework(boolean errorFramework) {
        this.errorFramework = errorFramework;
    }

    public synchronized void reportSuccess() {
        report(true);
    }

    public synchronized void reportError(String errorMsg) {
        this.errorMsg = errorMsg;
        report(false);
    }

    /**
     * The reported flag turns every call after the first into a no-op, so a later reportError
     * cannot replace an earlier success. The public callers are synchronized, so this check runs
     * under the instance lock.
     */
    private void report(boolean isSuccess) {
        if (reported) {
            return;
        }

        reported = true;
        HashMap<String, Object> props = new HashMap<>();
        props.put("bundle", bundleName);
        props.put("version", bundleVersion);
        if (!isSuccess) {
            props.put("errorframework", errorFramework);
            props.put("errormsg", errorMsg);
        }
        props.put("suc", isSuccess);

        StatisticsManager.getInstance().trackEvent("bundleLanded", props);
    }
}
