/*
 * Keeps configuration groups, keyed by group name, in memory and as one cached JSON string, and
 * refreshes them from the server by version. update reloads the cache on a background thread.
 * syncFromNet then builds a body listing each group with its cached version, or 0 for groups not
 * held, and batchDiffSettings posts it with a signed param set. handleDiffRequestResult lets
 * Config.parseBatchDiffData merge the reply into groups, re-caches them when something changed and
 * notifies the observer, and queryItem reads items from the same map. batchSyncSettings and
 * handleSyncRequestResult form a full-replace path that swaps in the whole map.
 */
package com.ximalaya.ting.android.configurecenter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.configurecenter.base.ICreateSignature;
import com.ximalaya.ting.android.configurecenter.base.IRequest;
import com.ximalaya.ting.android.configurecenter.model.Config;
import com.ximalaya.ting.android.configurecenter.model.Group;
import com.ximalaya.ting.android.configurecenter.model.Item;
import com.ximalaya.ting.httpclient.ApiClient;
import com.ximalaya.ting.httpclient.ResponseListener;
import com.ximalaya.ting.httpclient.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Configure implements IRequest {

    /**
     * One key holds the JSON of the whole group map.
     */
    private static final String KEY_CONFIGURE_GROUPS_CACHE = "TINGMAIN_KEY_GROUP_SETTINGS_NEW";

    /**
     * last request time for diff (millis)
     */
    private long lastUpdateTime;
    /**
     * group list
     */
    private ArrayMap<String, Group> groups;
    /**
     * request observable
     */
    private ConfigureCenter.Observer observer;
    /**
     * batchDiffSettings and batchSyncSettings send nothing while this is null.
     */
    private ICreateSignature createSignature;

    public Configure(ConfigureCenter.Observer observer) {
        this.observer = observer;
    }

    public void setCreateSignature(ICreateSignature createSignature) {
        this.createSignature = createSignature;
    }

    /**
     * update group settings
     *
     * @param context    context
     * @param groupNames group names
     */
    public void update(final Context context, final String... groupNames) {
        // Runs on AsyncTask's executor because it parses the cached JSON before requesting.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                handleCacheAndRequest(context, groupNames);
            }
        });

    }

    /**
     * Not synchronized as a whole; only the assignment of groups takes the lock.
     */
    private void handleCacheAndRequest(Context context, String... groupNames) {
        //cache
        String cache = ConfigCacheUtil.getString(context, KEY_CONFIGURE_GROUPS_CACHE);
        // The cache is reloaded on every call and replaces the in-memory map; a parse error keeps
        // the previous map.
        if (!TextUtils.isEmpty(cache)) {
            try {
                Gson gson = new Gson();
                synchronized (this) {
                    groups = gson.fromJson(cache,
                            new TypeToken<ArrayMap<String, Group>>() {
                            }.getType());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        syncFromNet(context, groupNames);
    }

    /**
     * sync the latest data from net
     */
    private void syncFromNet(final Context context, final String... groupNames) {
        //data
        ArrayList<String> fetchList = new ArrayList<>();
        // copyList ends up holding only the requested names the map doesn't already have.
        ArrayList<String> copyList = new ArrayList<>(Arrays.asList(groupNames));
        JsonArray array = new JsonArray();
        //add cache groups
        synchronized (this) {
        // Every cached group is fetched, even one not named in this call.
        if (this.groups != null) {
            for (Map.Entry<String, Group> entry : groups.entrySet()) {
                fetchList.add(entry.getKey());
                copyList.remove(entry.getKey());

                Group group = entry.getValue();
                // A key mapped to null is still fetched but not listed in the body.
                if (group == null) {
                    continue;
                }
                JsonObject model = new JsonObject();
                model.addProperty("groupName", entry.getKey());
                model.addProperty("version", group.version);
                array.add(model);
            }
        }
        }
        //add no cache groups
        for (String name : copyList) {
            // Groups not held are requested from version 0. For example, cached {a: version 3} and
            // names (a, b) give [{"groupName":"a","version":3},{"groupName":"b","version":0}] with
            // the fetch list [a, b].
            JsonObject model = new JsonObject();
            model.addProperty("groupName", name);
            model.addProperty("version", 0);
            array.add(model);

            fetchList.add(name);
        }

        batchDiffSettings(context, array.toString(), fetchList);
    }

    /**
     * batch sync settings
     *
     * @param context    context
     * @param groupNames group names
     */
    private void batchSyncSettings(final Context context, List<String> groupNames) {
        if (createSignature == null) {
            return;
        }

        Map<String, String> map = getRequestMap(groupNames);
        if (map == null) {
            return;
        }

        ApiClient.instance()
                .url(UrlConstants.createBatchSyncUrl())
                .params(map)
                .callbackOn(Schedulers.defaultScheduler())
                .post(new ResponseListener() {

                    @Override
                    protected void onSuccess(int code, Object data) {
                        if (!(data instanceof String)) {
                            return;
                        }

                        handleSyncRequestResult(context, (String) data);
                    }

                    @Override
                    protected void onFailure(int code, Object data) {
                        if (observer != null) {
                            observer.notifyNetBack(false);
                        }
                    }

                    @Override
                    protected void onError(Exception e) {
                        if (observer != null) {
                            observer.notifyNetBack(false);
                        }
                    }
                });
    }

    /**
     * batch diff settings
     *
     * @param context    context
     * @param body       data
     * @param groupNames group names
     */
    private void batchDiffSettings(final Context context, String body, List<String> groupNames) {
        if (createSignature == null) {
            return;
        }

        // When generateGroupParams gives an empty string, nothing is sent and the observer isn't
        // told.
        String groupParams = ConfigureUtil.generateGroupParams(groupNames);
        if (TextUtils.isEmpty(groupParams)) {
            return;
        }

        Map<String, String> requestParams = createSignature.getRequestParams();
        requestParams.put("groupNames", groupParams);
        // ts and groupNames go in before signing, so the signature covers them; signature is added
        // last and isn't itself signed.
        requestParams.put("ts", "" + System.currentTimeMillis());
        Map<String, String> map = createSignature.getCommonSignatureElement();
        map.putAll(requestParams);
        String signature = createSignature.createSignature(map);
        requestParams.put("signature", signature);

        // The same params feed both the URL and the form, with the version list as the body.
        ApiClient.instance()
                .url(UrlConstants.createBatchDiffUrl(requestParams))
                .callbackOn(Schedulers.defaultScheduler())
                .params(requestParams)
                .body(body)
                .post(new ResponseListener() {

                    @Override
                    protected void onSuccess(int code, Object data) {
                        // Every outcome stamps lastUpdateTime, including a non-string body, which
                        // returns without notifying.
                        lastUpdateTime = System.currentTimeMillis();

                        if (!(data instanceof String)) {
                            return;
                        }
                        handleDiffRequestResult(context, (String) data);
                    }

                    @Override
                    protected void onFailure(int code, Object data) {
                        lastUpdateTime = System.currentTimeMillis();

                        if (observer != null) {
                            observer.notifyNetBack(false);
                        }
                    }

                    @Override
                    protected void onError(Exception e) {
                        lastUpdateTime = System.currentTimeMillis();

                        if (observer != null) {
                            observer.notifyNetBack(false);
                        }
                    }
                });
    }

    /**
     * Builds the same signed param set as batchDiffSettings, for the sync request; returns null
     * when there are no group params.
     */
    private Map<String, String> getRequestMap(List<String> groupNames) {
        String groupParams = ConfigureUtil.generateGroupParams(groupNames);
        if (TextUtils.isEmpty(groupParams)) {
            return null;
        }

        Map<String, String> requestParams = createSignature.getRequestParams();
        requestParams.put("groupNames", groupParams);
        requestParams.put("ts", "" + System.currentTimeMillis());
        Map<String, String> map = createSignature.getCommonSignatureElement();
        map.putAll(requestParams);
        String signature = createSignature.createSignature(map);
        requestParams.put("signature", signature);

        return requestParams;
    }

    /**
     * handle sync request result
     *
     * @param data the callback data
     */
    private void handleSyncRequestResult(Context context, String data) {
        // Null or unparsable data notifies with true and leaves groups as they were.
        if (data == null) {
            notifyObserver();
            return;
        }

        Config config = Config.createConfig(data, createSignature);
        if (config == null) {
            notifyObserver();
            return;
        }

        // Replaces the whole map and caches the server's own JSON rather than re-serializing
        // groups.
        this.groups = config.groups;
        ConfigCacheUtil.saveString(context, KEY_CONFIGURE_GROUPS_CACHE, config.json);
        notifyObserver();
    }

    /**
     * handle diff request result and update group
     *
     * @param data request result
     */
    private synchronized void handleDiffRequestResult(Context context, String data) {
        // Holds both this instance's lock and the class lock while the map is merged and saved.
        synchronized (Configure.class) {
            if (groups == null) {
                // A fresh map lets the parser fill groups in place when nothing was cached.
                groups = new ArrayMap<>();
            }

            boolean isUpdate = Config.parseBatchDiffData(data, createSignature, groups);
            // Writes only when the parser reports a change; a serialization error keeps the old
            // cache, while the in-memory map keeps the merge.
            if (isUpdate) {
                try {
                    Gson gson = new Gson();
                    String json = gson.toJson(groups);
                    ConfigCacheUtil.saveString(context, KEY_CONFIGURE_GROUPS_CACHE, json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Notifies with true whether or not anything changed.
            notifyObserver();
        }
    }

    /**
     * clear cache data in SharedPreferences
     */
    void clearCache(Context context) {
        // In-memory groups stay until the next cache reload or response.
        ConfigCacheUtil.removeByKey(context, KEY_CONFIGURE_GROUPS_CACHE);
    }

    /**
     * notify observer that the request came back
     */
    private void notifyObserver() {
        if (observer != null) {
            observer.notifyNetBack(true);
        }
    }

    /**
     * get item model
     *
     * @param groupName group name
     * @param itemName  item name
     */
    @Nullable
    public synchronized Item queryItem(String groupName, String itemName) {
        // Null names, no map, an unknown group or a group without items all give null.
        if (itemName == null || groupName == null) {
            return null;
        }

        if (groups == null) {
            return null;
        }

        Group group = groups.get(groupName);
        if (group == null || group.items == null) {
            return null;
        }

        // Linear scan; the first item with that name wins.
        for (Item item : group.items) {
            if (itemName.equals(item.name)) {
                return item;
            }
        }

        return null;
    }

    /**
     * handle push msg, request server
     *
     * @param context context
     */
    void handlePush(final Context context, String[] groupNames) {
        // With nothing loaded, update reads the cache first on a background thread; otherwise the
        // diff request is built from the in-memory versions on the caller's thread.
        if (this.groups == null || this.groups.size() <= 0) {
            update(context, groupNames);
        } else {
            syncFromNet(context, groupNames);
        }
    }

    /**
     * get the last request time
     *
     * @return last request time, unit millis
     */
    @Override
    public long getLastUpdateTime() {
        // Stays 0 until the first diff response; the sync path doesn't set it.
        return lastUpdateTime;
    }
}
