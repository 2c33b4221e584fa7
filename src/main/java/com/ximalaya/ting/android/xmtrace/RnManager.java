/*
 * Keeps per-bundle state for React Native trace configs in concurrent maps keyed by bundle name:
 * the bundle's own version, the newest VersionInfo the server reported and the VersionInfo whose
 * config file is on disk. Server answers come in through updateConfigVersion, which starts a
 * download when the saved entry differs. onConfigDownloaded records a downloaded version as saved
 * before handing its text to the RN callback, and getConfig later reads the file named after the
 * bundle. checkAndDownLoadConfig asks the server about a bundle itself only once setCheckFinish
 * has been called.
 */
package com.ximalaya.ting.android.xmtrace;

import android.content.Context;

import com.ximalaya.ting.android.xmtrace.model.ConfigInfo;
import com.ximalaya.ting.android.xmtrace.model.RNInfo;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Trace configs of React Native bundles: the version each bundle has, the newest version the
 * server named, and the downloaded config text, which RN pages fetch through
 * {@link XMTraceApi#getRnConfigData}.
 */
class RnManager {
    private static final RnManager instance = new RnManager();
    /**
     * Bundle name to the bundle's own version as text; copied into each download request as
     * bundleVersion.
     */
    private final Map<String, String> bundleVersions = new ConcurrentHashMap<>();
    /**
     * Newest version the server named per bundle; saved holds the version whose file was
     * downloaded, and a download is due whenever the two differ.
     */
    private final Map<String, ConfigInfo.VersionInfo> latest = new ConcurrentHashMap<>();
    private final Map<String, ConfigInfo.VersionInfo> saved = new ConcurrentHashMap<>();
    /**
     * Set once the app-wide version check is over; before that checkAndDownLoadConfig leaves
     * querying to that check.
     */
    private volatile boolean checkFinish;

    static RnManager getInstance() {
        return instance;
    }

    private static String fileName(String bundle) {
        return "xm_trace_rn_" + bundle + ".json";
    }

    void setRnBundlesInfo(RNInfo... infos) {
        if (infos == null) return;
        for (RNInfo info : infos) {
            // String.valueOf keeps the version as text, so a numeric 3 is stored as "3".
            if (info != null && info.bundle != null) bundleVersions.put(info.bundle, String.valueOf(info.version));
        }
    }

    void setCheckFinish() {
        checkFinish = true;
    }

    void updateConfigVersion(String bundle, ConfigInfo.VersionInfo versionInfo) {
        if (bundle == null || versionInfo == null) return;
        latest.put(bundle, versionInfo);
        ConfigInfo.VersionInfo have = saved.get(bundle);
        // VersionInfo.equals compares only versionValue and bundle, so a change of cid alone does
        // not trigger a new download.
        if (have == null || !have.equals(versionInfo)) download(bundle, versionInfo);
    }

    void saveConfigVersion(ConfigInfo.VersionInfo versionInfo) {
        if (versionInfo != null && versionInfo.bundle != null) saved.put(versionInfo.bundle, versionInfo);
    }

    int getRNConfigCid(String bundle) {
        ConfigInfo.VersionInfo v = bundle == null ? null : saved.get(bundle);
        // 0 stands for "no config downloaded for this bundle", the same value
        // TraceConfig.getConfigCid gives when nothing is loaded.
        return v == null ? 0 : v.cid;
    }

    /** {config text, cid} of a downloaded bundle config, or null. */
    String[] getConfig(String version, String bundle) {
        // Only a saved version makes the file meaningful; a file with no saved entry is not
        // returned.
        ConfigInfo.VersionInfo v = bundle == null ? null : saved.get(bundle);
        Context context = XMTraceApi.getInstance().getContext();
        if (v == null || context == null) return null;
        String text = ConfigFileManager.readFile(context, fileName(bundle));
        // The cid travels as text in the second slot, e.g. {"{...}", "12"} for cid 12.
        return text == null ? null : new String[]{text, String.valueOf(v.cid)};
    }

    void checkIfNewVersion(String bundle, String version) {
        ConfigInfo.VersionInfo newest = latest.get(bundle);
        ConfigInfo.VersionInfo have = saved.get(bundle);
        // Downloads only when the server named a version and it is not the one already on disk.
        if (newest != null && (have == null || !have.equals(newest))) download(bundle, newest);
    }

    void checkAndDownLoadConfig(String bundle, String version) {
        // Records the bundle's version first so that download can attach it to the request.
        bundleVersions.put(bundle, String.valueOf(version));
        ConfigInfo.VersionInfo newest = latest.get(bundle);
        if (newest != null) {
            // A known server version is downloaded here without comparing it to the saved one.
            download(bundle, newest);
        } else if (checkFinish) {
            TraceConfig config = XMTraceApi.getInstance().getTraceConfig();
            if (config != null) {
                // Asks the server about just this bundle, as a one-element RN request carrying the
                // bundle's version.
                ConfigFileManager.checkConfigVersion(config.getAppVersion(), config.getDeviceToken(), config.getCheckVersionUrl(),
                        Collections.singletonList(new ConfigInfo.OsInfo(ConfigInfo.TYPE_RN, version, bundle)));
            }
        }
    }

    private void download(String bundle, ConfigInfo.VersionInfo versionInfo) {
        TraceConfig config = XMTraceApi.getInstance().getTraceConfig();
        // Without a config there are no URLs, so the request is dropped and nothing is marked
        // saved.
        if (config == null) return;
        // Stamps the bundle on the VersionInfo so that saveConfigVersion can key it and equals can
        // match it later.
        versionInfo.setBundle(bundle);
        versionInfo.bundleVersion = bundleVersions.get(bundle);
        ConfigFileManager.downloadConfig(new ConfigFileManager.DownloadInfo(versionInfo, config.getDownloadUrl(), fileName(bundle), true));
    }

    void onConfigDownloaded(ConfigFileManager.DownloadInfo info) {
        XMTraceApi.RnConfigFetchCallback callback = XMTraceApi.getInstance().getConfigFetchCallback();
        // Saving before the callback lets getConfig and getRNConfigCid already see the new version
        // while the callback runs.
        saveConfigVersion(info.versionInfo);
        if (callback != null) {
            callback.onConfigData(info.versionInfo.bundle, info.versionInfo.bundleVersion, info.content, info.versionInfo.cid);
        }
    }

    void clearCache(Context context) {
        // Files are named after the saved keys, so they must be deleted before saved is cleared.
        for (String bundle : saved.keySet()) context.deleteFile(fileName(bundle));
        saved.clear();
        latest.clear();
    }
}
