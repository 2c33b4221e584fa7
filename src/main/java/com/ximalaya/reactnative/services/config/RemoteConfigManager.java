/*
 * Fetches a remote JSON configuration describing the installed bundles, saves it to a file under
 * the app's bundle directory and serves it from memory, notifying per-key listeners when values
 * change. requestConfig queues callbacks and keeps at most one POST in flight. The reply comes
 * back through onResponse or onFailure; each answers every queued callback and reports the outcome
 * to statistics, and a successful onResponse also saves the config. Outside debug, a success
 * within the last hour lets a request without fetchRightnow return at once. getConfig loads the
 * saved file when memory holds nothing, and saveConfig writes a temporary file and renames it over
 * the config file before swapping the in-memory copy.
 */
package com.ximalaya.reactnative.services.config;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ximalaya.reactnative.ReadyCallback;
import com.ximalaya.reactnative.ReactNativeEnvironment;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.services.http.HttpClient;
import com.ximalaya.reactnative.services.http.HttpResponse;
import com.ximalaya.reactnative.services.http.RequestCallback;
import com.ximalaya.reactnative.services.statistics.StatisticsManager;
import com.ximalaya.reactnative.utils.AppUtils2;
import com.ximalaya.reactnative.utils.IoUtils;
import com.ximalaya.reactnative.utils.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConfigManager implements RequestCallback {

    private static class RemoteConfigManagerHolder {

        private static final RemoteConfigManager INSTANCE = new RemoteConfigManager();
    }

    private RemoteConfigManager() {

    }

    public static RemoteConfigManager getInstance() {

        return RemoteConfigManagerHolder.INSTANCE;
    }

    private ReadyCallback listener;
    /**
     * Send time of the latest request, used for the runloop duration; -1 until a request is sent.
     */
    private long requestStartTime = -1;
    /**
     * Volatile because the recent-success check reads it outside the lock; it is changed only
     * while holding the callbacks lock.
     */
    private volatile boolean requesting;
    /**
     * Callbacks waiting for the request in flight; the list also serves as the lock for the
     * requesting flag.
     */
    private final List<ConfigCallback> callbacks = new CopyOnWriteArrayList<>();

    protected JsonObject config;
    protected String configString;

    /**
     * Listeners keyed by top-level config key; saveConfig notifies them.
     */
    private final ConcurrentHashMap<String, ArrayList<ConfigListener>> cacheListeners = new ConcurrentHashMap<>();

    /**
     * -1 means no successful response yet.
     */
    private long lastSuccessTime = -1;

    // TODO: 没有区分bundle申请

    public void requestConfig(ConfigCallback callback, boolean fetchRightnow) { // TODO: requesting 这个修饰符

        // 1: 不能重复申请，必须在加载完毕 让后回调
        // 2: 没有回调，必须等全回调完 后回到空
        // 3：只要是请求 就要设置对应的请求开始时间，以便计报

        boolean recentSuccess = // 非debug模式下，一小时内成功请求过且当前未在请求中，则直接回调

                !requesting && !ReactNativeEnvironment.isDebug() && lastSuccessTime > 0 && System.currentTimeMillis() - lastSuccessTime < 3600000L;

        // Example: outside debug, with the last success 20 minutes ago and nothing in flight, the
        // callback is answered true without any network call.
        if (!fetchRightnow && recentSuccess) {

            if (callback != null) callback.onResult(true);
            return;
        }

        boolean send = false;
        // Queuing and setting requesting under one lock means only one concurrent caller sends;
        // the others wait for the same response. A callback already queued is not added twice.
        synchronized (callbacks) {

            if (callback != null && !callbacks.contains(callback)) {

                callbacks.add(callback);
            }

            if (!requesting) {

                requesting = true;
                send = true;
            }
        }

        if (send) {

            sendConfigRequest();
        }
    }

    /**
     * Ends the running request: the queue is taken and emptied under its lock, then each queued
     * callback gets the result.
     */
    private void answerCallbacks(boolean success) {

        // Callbacks run after the lock is released, so one that calls requestConfig again starts a
        // new request instead of being answered by this one.
        List<ConfigCallback> pending;
        synchronized (callbacks) {

            requesting = false;
            pending = new ArrayList<>(callbacks);
            callbacks.clear();
        }

        for (ConfigCallback callback : pending) {

            callback.onResult(success);
        }
    }

    @Override
    public void onFailure(Exception e) {

        // Queued callbacks are answered before the failure is reported to statistics.
        answerCallbacks(false);

        HashMap<String, Object> map = new HashMap<>();
        map.put("suc", false);
        map.put("errormsg", e.getMessage());
        StatisticsManager.getInstance().report("requestConfig", map);
    }

    @Override
    public void onResponse(HttpResponse response) {
        boolean suc = false;
        Exception ex = null;
        // A null response or any status other than 200 counts as a failure, with the message
        // naming the status code.
        if (response != null && response.getStatusCode() == 200) { // 网络正常
            String responseString = (String) response.getBody();
            try { // 解决 业务 正常
                JsonElement element = new JsonParser().parse(responseString);
                JsonObject jsonObject = element.getAsJsonObject();
                // A ret of 0 means success; any other value throws with the server's msg and lands
                // in the catch below, as does a body that is not a JSON object or lacks ret.
                suc = jsonObject.get("ret").getAsInt() == 0;
                if (!suc) {

                    throw new Exception(jsonObject.get("msg").getAsString());
                }
                JsonObject json = element.getAsJsonObject();
                // saveConfig reports write or rename failures only through the log, so the request
                // still counts as successful.
                saveConfig(json); // TODO: 是否需要判断
                // TODO: 处理 如果config 是变化了， 那么 需要告诉setting等比如akey等是否发生变化
                // TODO: 需要通知所有的 and bundle

                suc = true;
                lastSuccessTime = System.currentTimeMillis();
            } catch (Exception e) {

                ex = e;
                Logger2.error("request config error", null);
            }
        } else {

            String message = response == null ? "response is null" : "errorCode:" + response.getStatusCode();
            ex = new Exception(message);
        }

        // Callbacks are answered before statistics and the ready listener, in both the success and
        // failure cases.
        answerCallbacks(suc);

        HashMap<String, Object> map = new HashMap<>();

        map.put("suc", suc);
        if (suc) {

            // Milliseconds from send to response.
            map.put("runloop", System.currentTimeMillis() - requestStartTime); // TODO: 时长统计方式需要改一下
        } else {

            map.put("errormsg", ex.getMessage());
        }
        StatisticsManager.getInstance().report("requestConfig", map);

        // The ready listener fires only on success.
        if (suc && listener != null) {
            listener.onReady();
        }
    }

    protected File getConfigDir() {

        // If a plain file sits at this path, it is deleted and a directory is created in its
        // place.
        File configDir = new File(ReactNativeEnvironment.getApplication().getFilesDir(), ReactNativeEnvironment.getBundleDirName());
        if (!configDir.isDirectory()) {
            configDir.delete();
            configDir.mkdir();
        }

        return configDir;
    }

    protected File getConfigFile() {

        return new File(getConfigDir(), "config");
    }

    private void sendConfigRequest() {

        requestStartTime = System.currentTimeMillis();

        // Fills the server URL template's {$bundleType} and {$ts} placeholders, using the send
        // time as the timestamp.
        String url = ReactNativeEnvironment.getServerUrl().replace("{$bundleType}", String.valueOf(6)).replace("{$ts}", requestStartTime + "");

        String requestBody = null;

        try {

            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("deviceId", ReactNativeEnvironment.getDeviceId());
            deviceInfo.put("os", "android");
            deviceInfo.put("osVersion", Build.VERSION.SDK_INT + "");

            JSONObject appInfo = new JSONObject();
            appInfo.put("version", AppUtils2.getVersionName(ReactNativeEnvironment.getApplication()));
            appInfo.put("packageName", ReactNativeEnvironment.getApplication().getPackageName());

            String akey = ReactNativeEnvironment.getAppKey();

            // The channel is sent only when an app key is set.
            if (!TextUtils.isEmpty(akey)) {

                appInfo.put("channel", akey);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("rnVersion", ReactNativeEnvironment.getVersion());
            jsonObject.put("deviceInfo", deviceInfo);
            jsonObject.put("appInfo", appInfo);

            List<Bundle2> bundles = BundleManager.getInstance().getBundles();

            if (bundles != null && bundles.size() > 0) {

                JSONArray jsonArray = new JSONArray();

                for (Bundle2 bundle : bundles) {

                    // Unavailable bundles are left out, and an id is sent only when it is
                    // positive.
                    if (!bundle.isAvailable()) continue;

                    JSONObject object = new JSONObject();
                    if (bundle.getId() > 0) {

                        object.put("id", bundle.getId());
                    }

                    object.put("bundleName", bundle.getBundleName());
                    object.put("version", bundle.getVersion());
                    jsonArray.put(object);
                }
                // bundleList is omitted when no bundle qualifies.
                if (jsonArray.length() > 0) {

                    jsonObject.put("bundleList", jsonArray);
                }
            }

            requestBody = jsonObject.toString();
        } catch (Exception e) {
            return;
        }

        // The manager is its own RequestCallback, so the result returns through onResponse or
        // onFailure.
        HttpClient.getInstance().postJson(url, requestBody, null, null, this);
    }


    protected JsonObject getConfig() {

        // Loads lazily from the file on first use.
        if (config == null) {

            JsonObject fileConfig = readConfigFile();

            // A missing or unreadable file gives an empty object, so getConfig never returns null.
            if (fileConfig == null) {

                fileConfig = new JsonObject();
            }

            // Checked again after the file read, so a config installed by saveConfig in the
            // meantime is not replaced by the older file copy.
            if (config == null) {

                config = fileConfig;
            }
        }

        return config;
    }

    public JsonArray getArray(String key) {

        try {
            // An absent key yields null, and a value that is not an array throws and is also
            // turned into null.
            return getConfig().getAsJsonArray(key);
        } catch (Exception e) {
            return null;
        }
    }

    private JsonObject readConfigFile() {

        File configFile = getConfigFile();

        if (!configFile.exists()) {

            return null;
        }

        FileInputStream fis = null;

        try {

            fis = new FileInputStream(configFile);

            // A file reporting more than 1,000,000 available bytes is treated as unreadable, and
            // the catch turns it into null without parsing it.
            if (fis.available() > 1000000) {

                throw new IOException();
            }

            // The raw text is kept in configString as well as parsed.
            configString = IoUtils.readString(fis);
            Logger2.debug("read configStr " + configString);

            return new JsonParser().parse(configString).getAsJsonObject();
        } catch (Exception e) {

            return null;
        } finally {

            IoUtils.closeQuietly(fis);
        }
    }

    private boolean writeConfigFile(JsonObject json, File file) {

        boolean exception = false;

        FileOutputStream fos = null;

        try {

            fos = new FileOutputStream(file);

            // Bytes are written in the platform default charset.
            fos.write(json.toString().getBytes());
            fos.flush();

        } catch (Exception e) {

            exception = true;

        } finally {

            IoUtils.closeQuietly(fos);
        }

        // True only when opening, writing and flushing all finished without an exception.
        return !exception;
    }


    private void saveConfig(JsonObject newConfig) {

        if (null == newConfig) {

            return;
        }

        // The temp file name is a random int seeded with the current time, so each save writes to
        // a fresh file next to the config.
        File tempFile = new File(getConfigDir(), new Random(System.currentTimeMillis()).nextInt() + ".tmp");

        if (!writeConfigFile(newConfig, tempFile)) {

            Logger2.error("fail to write config to " + tempFile);
            return;
        }

        // Memory is switched only after the new file is in place, so a failed write or rename
        // leaves both the file and the in-memory config unchanged.
        if (!tempFile.renameTo(getConfigFile())) {

            Logger2.error("fail to move config file " + tempFile);
            return;
        }

        // 准备通知
        JsonObject oldConfig = config;

        config = newConfig; // 直接生效了
        configString = config.toString();

        // Compares each listened key's old and new top-level values; keys with no listeners are
        // skipped.
        for (Map.Entry<String, ArrayList<ConfigListener>> entry : cacheListeners.entrySet()) {

            String key = entry.getKey();
            ArrayList<ConfigListener> listeners = entry.getValue();

            if (listeners.size() == 0) continue;

            JsonElement oldElement = oldConfig.get(key);

            JsonElement newElement = newConfig.get(key);

            boolean hadOld = oldElement != null;
            boolean hasNew = newElement != null;

            // Example: old 1 and new 1 is skipped; old 1 and new 2, or missing and then 1,
            // notifies; a key missing from both still notifies with two nulls.
            if (!(hadOld ^ hasNew)) { // 两者都存在或都不存在时，仅在值相同时跳过通知

                if (oldElement != null && oldElement.equals(newElement)) continue;
            }

            for (ConfigListener listener : listeners) {

                listener.onConfigChanged(oldElement, newElement);
            }

        }
    }
}
