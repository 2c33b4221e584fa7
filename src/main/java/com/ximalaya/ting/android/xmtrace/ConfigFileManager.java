/*
 * Runs each network job on AsyncTask's shared thread pool and reports back by posting messages to
 * the tracer's handler. Downloaded config text is written by name under the app's files directory
 * before any success is reported. readLocalConfigFile parses that saved text again later. A
 * DownloadInfo travels with each download and carries its outcome: the error code, the message and
 * the content.
 */
package com.ximalaya.ting.android.xmtrace;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ximalaya.ting.android.xmtrace.model.ConfigDataModel;
import com.ximalaya.ting.android.xmtrace.model.ConfigInfo;
import com.ximalaya.ting.android.xmtrace.utils.NetUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Version check, download and local copy of the trace config. Results go to the tracer's event
 * thread as messages: {@link XMTraceApi#EVENT_CHECK_CONFIG_VERSION_RESULT},
 * {@link XMTraceApi#EVENT_DOWNLOAD_CONFIG_RESULT} and {@link XMTraceApi#EVENT_DOWNLOAD_CONFIG_BACK}.
 */
class ConfigFileManager {
    /**
     * Name of the file that downloadDebugConfig writes; nothing in this class reads it back.
     */
    static final String DEBUG_CONFIG_FILE = "xm_trace_debug_config.json";

    /**
     * Input and outcome of one download, posted as the EVENT_DOWNLOAD_CONFIG_BACK payload. isRn
     * sends the parsed config to RnManager instead of the tracer.
     */
    static class DownloadInfo {
        ConfigInfo.VersionInfo versionInfo;
        String url;
        String fileName;
        boolean isRn;
        /**
         * Stays -1 until the download ends. It is then 0 on success, 1 when the answer is null or
         * parses to null, and 2 when an exception is thrown.
         */
        int errorCode = -1;
        String errMsg;
        String content;

        DownloadInfo(ConfigInfo.VersionInfo versionInfo, String url, String fileName, boolean isRn) {
            this.versionInfo = versionInfo;
            this.url = url;
            this.fileName = fileName;
            this.isRn = isRn;
        }
    }

    /**
     * When getHandler returns null the message is dropped without notice, so that result never
     * reaches the event thread.
     */
    private static void send(int what, Object obj) {
        Handler handler = XMTraceApi.getInstance().getHandler();
        if (handler != null) handler.sendMessage(handler.obtainMessage(what, obj));
    }

    /** POSTs {appVersion, deviceId, os:[{type, version, bundle}]}; the answer is {data:[VersionInfo]}. */
    static void checkConfigVersion(final String appVersion, final String deviceToken, final String url, final List<ConfigInfo.OsInfo> osInfos) {
        // The blocking network call runs off the caller's thread, on the shared pool.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ConfigInfo.VersionInfos infos = null;
                boolean online = false;
                try {
                    JSONObject body = new JSONObject();
                    body.put("appVersion", appVersion);
                    body.put("deviceId", deviceToken);
                    JSONArray os = new JSONArray();
                    // osInfos must hold at least one element. get(0) below runs outside the try,
                    // so an empty list throws on the pool thread and no result is sent.
                    for (ConfigInfo.OsInfo info : osInfos) {
                        os.put(new JSONObject().put("type", info.type).put("version", info.version).put("bundle", info.bundle));
                    }
                    body.put("os", os);
                    String res = NetUtil.uploadDebugData(url, body.toString(), XMTraceApi.getInstance().getTraceConfig().getParamProvider());
                    // online becomes true only if a non-empty answer arrived and parsed without an
                    // exception.
                    if (!TextUtils.isEmpty(res)) {
                        infos = new Gson().fromJson(res, ConfigInfo.VersionInfos.class);
                        online = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted after both success and failure, as [online, first OsInfo, infos]; a
                // failed request gives [false, first OsInfo, null].
                send(XMTraceApi.EVENT_CHECK_CONFIG_VERSION_RESULT, new Object[]{online, osInfos.get(0), infos});
            }
        });
    }

    /** GETs url?version=V[&bundle=B], keeps the file and hands the parsed model on. */
    static void downloadConfig(final DownloadInfo info) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                XMTraceApi api = XMTraceApi.getInstance();
                try {
                    String url = info.url + (info.url.contains("?") ? "&" : "?") + "version="
                            + URLEncoder.encode(info.versionInfo.versionValue, "UTF-8")
                            + (info.versionInfo.bundle == null ? "" : "&bundle=" + URLEncoder.encode(info.versionInfo.bundle, "UTF-8"));
                    String content = NetUtil.get(url, api.getTraceConfig().getParamProvider());
                    // Null or empty content leaves model null. Text that is not valid JSON for the
                    // model throws, and that becomes errorCode 2.
                    ConfigDataModel model = content == null ? null : new Gson().fromJson(content, ConfigDataModel.class);
                    if (model == null) {
                        info.errorCode = 1;
                        info.errMsg = "empty config";
                    } else {
                        // The file is written before success is reported. A failed write therefore
                        // becomes errorCode 2, and neither RnManager nor the tracer gets the
                        // model.
                        writeFile(api.getContext(), info.fileName, content);
                        info.errorCode = 0;
                        info.content = content;
                        if (info.isRn) {
                            RnManager.getInstance().onConfigDownloaded(info);
                        } else {
                            // The tracer gets the parsed model; the raw text stays in
                            // info.content.
                            send(XMTraceApi.EVENT_DOWNLOAD_CONFIG_RESULT, model);
                        }
                    }
                } catch (Exception e) {
                    // Also reached when RnManager throws after errorCode was set to 0, which then
                    // becomes 2.
                    info.errorCode = 2;
                    info.errMsg = String.valueOf(e.getMessage());
                }
                // Posted once per attempt, success or not, unless the handler is null; on success
                // it follows the model message.
                send(XMTraceApi.EVENT_DOWNLOAD_CONFIG_BACK, info);
            }
        });
    }

    /**
     * Fetches the debug config and stores it under DEBUG_CONFIG_FILE without parsing it or sending
     * a message; failures are only printed.
     */
    static void downloadDebugConfig(final String url) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                XMTraceApi api = XMTraceApi.getInstance();
                try {
                    String content = NetUtil.get(url, api.getTraceConfig().getParamProvider());
                    if (content != null) writeFile(api.getContext(), DEBUG_CONFIG_FILE, content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** The config saved by the last download, or null. */
    static ConfigDataModel readLocalConfigFile(TraceConfig traceConfig, Context context) {
        String content = readFile(context, traceConfig.getConfigFileName());
        // Returns no config while the TraceConfig has no config version, even if the file exists.
        if (TextUtils.isEmpty(content) || traceConfig.getConfigVersion() == null) return null;
        try {
            return new Gson().fromJson(content, ConfigDataModel.class);
        } catch (Exception e) {
            // Corrupt file content gives null rather than an exception.
            return null;
        }
    }

    static String readFile(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized once from the file length; the loop fills it because a single
            // read may return fewer bytes.
            byte[] data = new byte[(int) file.length()];
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
            // Only the bytes actually read are decoded, so a file that shrank during the read
            // gives its shorter content.
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A read error gives null, as a missing file does, so callers cannot tell the two
            // apart.
            return null;
        }
    }

    static void writeFile(Context context, String name, String content) throws Exception {
        // FileOutputStream truncates an existing file, so each write replaces the previous copy;
        // errors propagate to the caller.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
