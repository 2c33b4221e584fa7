/*
 * Holds the tracer's settings, built once through TraceConfigBuilder from a context and a param
 * provider. The constructor restores the chosen server type and the last config version from the
 * "xm_trace_config" preferences and stamps the first-use time on first run. The server type picks
 * the host behind every URL getter and the config file name, so saveServiceType drops the stored
 * config version along with the switch. Static helpers read and write that preferences file and do
 * nothing, or return the default, when the context is null.
 */
package com.ximalaya.ting.android.xmtrace;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.google.gson.Gson;
import com.ximalaya.ting.android.xmtrace.model.ConfigInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Settings of the tracer: the host's param provider, device and app tokens, the service
 * (release / debug / uat) whose URLs the tracer talks to, upload batch sizes, sampling and the
 * config version in use. Persistent values live in the "xm_trace_config" preferences.
 */
public class TraceConfig {
    /**
     * Server types persisted under KEY_SERVICE; getHost maps each to a host and treats any other
     * value as release.
     */
    public static final int SERVICE_UAT = 1;
    public static final int SERVICE_RELEASE = 2;
    public static final int SERVICE_DEBUG = 3;
    private static final String PREFS = "xm_trace_config";
    private static final String KEY_SERVICE = "service_type";
    private static final String KEY_CONFIG_VERSION = "config_version";
    private static final String KEY_AUTO_TRACE = "auto_trace_switch";
    private static final String KEY_FIRST_USE = "first_use_time";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long NEW_USER_PERIOD = 24 * 60 * 60 * 1000L;

    /**
     * Source retention only, and the annotation declares no values, so nothing checks the type at
     * compile or run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TraceService {
    }

    private final Context context;
    private final IParamProvider paramProvider;
    private String deviceToken;
    private String appToken;
    private String channel;
    private long userId;
    private boolean openLog;
    private int serverType;
    /**
     * Batch sizes for upload, 30 per batch by default and 300 at most; only uploadNumber can be
     * changed.
     */
    private int uploadNumber = 30;
    private int maxUploadNumber = 300;
    private boolean inSampling = true;
    /**
     * configVersion is the version whose file is in use and persisted; newVersion only holds what
     * the server last offered and is never saved here.
     */
    private ConfigInfo.VersionInfo configVersion;
    private ConfigInfo.VersionInfo newVersion;

    private TraceConfig(TraceConfigBuilder builder) {
        context = builder.context;
        paramProvider = builder.paramProvider;
        deviceToken = builder.deviceToken;
        appToken = builder.appToken;
        channel = builder.channel;
        userId = builder.userId;
        openLog = builder.openLog;
        SharedPreferences sp = prefs(context);
        // Release is the default when no server type was ever saved.
        serverType = sp.getInt(KEY_SERVICE, SERVICE_RELEASE);
        String version = sp.getString(KEY_CONFIG_VERSION, null);
        if (version != null) {
            // The stored JSON is what saveConfigVersion wrote with Gson, read back into a
            // VersionInfo.
            configVersion = new Gson().fromJson(version, ConfigInfo.VersionInfo.class);
        }
        // Written only when no time is stored yet, so the first-use time stays fixed across later
        // starts and isNewUser counts from it.
        if (sp.getLong(KEY_FIRST_USE, 0) == 0) {
            sp.edit().putLong(KEY_FIRST_USE, System.currentTimeMillis()).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return context == null ? def : prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context != null) prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return context == null ? def : prefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        if (context != null) prefs(context).edit().putString(key, value).apply();
    }

    public static void saveAutoTraceSwitch(Context context, boolean on) {
        putBoolean(context, KEY_AUTO_TRACE, on);
    }

    public IParamProvider getParamProvider() {
        return paramProvider;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getChannel() {
        return channel;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isOpenLog() {
        return openLog;
    }

    public String getAppVersion() {
        try {
            // Reads versionName of the app's own package; any failure yields an empty string,
            // never an exception.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private String getHost() {
        // Unknown or unset types fall through to the release host.
        switch (serverType) {
            case SERVICE_DEBUG:
                return "http://xdcs.test.trace.example";
            case SERVICE_UAT:
                return "http://xdcs.uat.trace.example";
            default:
                return "http://xdcs.trace.example";
        }
    }

    public String getCheckVersionUrl() {
        return getHost() + "/api/v1/config/version";
    }

    public String getDownloadUrl() {
        return getHost() + "/api/v1/config/download";
    }

    public String getUploadUrl() {
        return getHost() + "/api/v1/upload";
    }

    public String getDebugUrl() {
        return getHost() + "/api/v1/debug/upload";
    }

    public String getDownloadDebugConfigUrl() {
        return getHost() + "/api/v1/debug/config";
    }

    public String getConfigFileName() {
        // Each server type has its own file, e.g. "xm_trace_config_3.json" for debug, so switching
        // service does not read another service's config.
        return "xm_trace_config_" + serverType + ".json";
    }

    public int getConfigCid() {
        // 0 means no config version is loaded.
        return configVersion == null ? 0 : configVersion.cid;
    }

    public ConfigInfo.VersionInfo getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(ConfigInfo.VersionInfo configVersion) {
        this.configVersion = configVersion;
    }

    public void saveConfigVersion(Context context, ConfigInfo.VersionInfo versionInfo) {
        // A null version writes a null string, which the preferences editor treats as removing the
        // key, so the constructor later finds no version.
        putString(context, KEY_CONFIG_VERSION, versionInfo == null ? null : new Gson().toJson(versionInfo));
    }

    public void setNewVersion(ConfigInfo.VersionInfo newVersion) {
        this.newVersion = newVersion;
    }

    public ConfigInfo.VersionInfo getNewVersion() {
        return newVersion;
    }

    @TraceService
    public int getServerType() {
        return serverType;
    }

    public boolean isValidServiceType(int type) {
        return type == SERVICE_UAT || type == SERVICE_RELEASE || type == SERVICE_DEBUG;
    }

    public void saveServiceType(Context context, @TraceService int type) {
        // The stored config version belongs to the old service's file, so it is dropped both in
        // memory and in preferences in the same edit.
        serverType = type;
        configVersion = null;
        prefs(context).edit().putInt(KEY_SERVICE, type).remove(KEY_CONFIG_VERSION).apply();
    }

    public int getUploadNumber() {
        return uploadNumber;
    }

    public void setUploadNumber(int uploadNumber) {
        this.uploadNumber = uploadNumber;
    }

    public int getMaxUploadNumber() {
        return maxUploadNumber;
    }

    public boolean inSamplingRange() {
        return inSampling;
    }

    public void setInSampling(boolean inSampling) {
        this.inSampling = inSampling;
    }

    /** Within the first day after the tracer first ran on this device. */
    public boolean isNewUser() {
        // E.g. first use at T and now T + 23 h: 82,800,000 < 86,400,000, so true; at T + 25 h it
        // is false.
        return System.currentTimeMillis() - prefs(context).getLong(KEY_FIRST_USE, 0) < NEW_USER_PERIOD;
    }

    /** Events go to the upload URL; without a param provider they would have nowhere else. */
    public boolean uploadByApi() {
        return true;
    }

    public void clearCache(Context context) {
        // Clears the in-memory version, the current service's file and the stored version, so the
        // next start has no config of this service.
        configVersion = null;
        context.deleteFile(getConfigFileName());
        prefs(context).edit().remove(KEY_CONFIG_VERSION).apply();
    }

    public static class TraceConfigBuilder {
        private final Context context;
        private final IParamProvider paramProvider;
        private String deviceToken;
        private String appToken;
        private String channel;
        private long userId;
        private boolean openLog;

        public TraceConfigBuilder(Context context, IParamProvider paramProvider) {
            // Keeps the application context when there is one, so the long-lived config does not
            // hold on to an Activity.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.paramProvider = paramProvider;
        }

        public TraceConfigBuilder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public TraceConfigBuilder setAppToken(String appToken) {
            this.appToken = appToken;
            return this;
        }

        public TraceConfigBuilder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public TraceConfigBuilder setUserId(long userId) {
            this.userId = userId;
            return this;
        }

        public TraceConfigBuilder setOpenLog(boolean openLog) {
            this.openLog = openLog;
            return this;
        }

        public TraceConfig build() {
            return new TraceConfig(this);
        }
    }
}
