/*
 * Keeps the client's A/B test plans in memory and in SharedPreferences, and refreshes them from
 * the server. diff and sync run handleCacheAndRequest on a background thread. That method loads
 * cached plans once while the list is empty, then sends either an incremental diff request
 * carrying the highest known plan id or a full sync request. Each response is merged into plans or
 * swapped in, plans that are off are dropped, the remaining bucket ids are saved as a cookie
 * string, the list is re-cached and the observer is told the request came back. Payload lookups
 * and cookie reads use the same list and cache.
 */
package com.ximalaya.ting.android.configurecenter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.configurecenter.base.ICreateSignature;
import com.ximalaya.ting.android.configurecenter.base.IRequest;
import com.ximalaya.ting.android.configurecenter.model.AbData;
import com.ximalaya.ting.android.configurecenter.model.Plan;
import com.ximalaya.ting.httpclient.ApiClient;
import com.ximalaya.ting.httpclient.ResponseListener;
import com.ximalaya.ting.httpclient.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbTest implements IRequest {

    /**
     * Keys in ConfigCacheUtil's preferences file; clearCache removes all four together.
     */
    private static final String KEY_AB_TEST_PLANS = "abtest_plans";
    private static final String KEY_AB_TEST_BUCKET_IDS = "save_abtest_bucketids";
    private static final String KEY_MAX_PLAN_ID = "max_plan_id";
    private static final String KEY_X_MULE_HORSE_BUCKET_IDS = "x_mulehorse_bucketIds";
    /**
     * last request time for diff or sync (millis)
     */
    private long lastUpdateTime;
    /**
     * plan list
     */
    private List<Plan> plans;
    /**
     * request observable
     */
    private ConfigureCenter.Observer observer;
    /**
     * Supplies request params, headers and signatures; while it is null, pickOff and diff return
     * without sending anything.
     */
    private ICreateSignature createSignature;

    public AbTest(ConfigureCenter.Observer observer) {
        this.observer = observer;
    }

    public void setCreateSignature(ICreateSignature createSignature) {
        this.createSignature = createSignature;
    }

    /**
     * pull the first ab test cookie
     *
     * @param context context
     */
    public void pickOff(final Context context) {
        // Without a signature source there are no headers, so nothing is sent.
        if (createSignature == null) {
            return;
        }

        Map<String, String> header = createSignature.getRequestHeader();
        //params
        Map<String, String> params = new HashMap<>();
        // Only a millisecond timestamp is posted; everything else travels in the headers.
        params.put("ts", "" + System.currentTimeMillis());
        ApiClient.instance().url(UrlConstants.getAbPickOffUrl())
                .params(params)
                .headers(header)
                .callbackOn(Schedulers.defaultScheduler())
                .post(new ResponseListener() {

                    @Override
                    protected void onSuccess(int code, Object data) {
                        // Keeps the x-mulehorse-bucketIds cookie from this response's headers;
                        // failure and error leave the cookie as last saved.
                        saveAbTestCookie(context, headers);
                    }

                    @Override
                    protected void onFailure(int code, Object data) {
                        //do nothing
                    }

                    @Override
                    protected void onError(Exception e) {
                        //do nothing
                    }
                });
    }

    /**
     * diff ab test from net
     *
     * @param context context
     */
    public void diff(final Context context) {
        if (createSignature == null) {
            return;
        }

        // Runs off the calling thread because handleCacheAndRequest may parse the cached plan JSON
        // first.
        AsyncTask.execute(new Runnable() {
                              @Override
                              public void run() {
                                  handleCacheAndRequest(context, false);
                              }
                          }
        );

    }

    /**
     * sync server ab test plan and bucketIds
     *
     * @param context context
     */
    public void sync(final Context context) {
        // Same background path as diff, but it ends in a full sync that replaces the plan list.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                handleCacheAndRequest(context, true);
            }
        });
    }

    /**
     * Synchronized on this AbTest, the same lock the result handlers take, so the cache load can't
     * interleave with a merge.
     */
    private synchronized void handleCacheAndRequest(Context context, boolean isSync) {
        // The cache is read only while the in-memory list is empty, so after the first load or
        // response, later calls go straight to the network.
        if (plans == null || plans.size() == 0) {
            //first read ab test plan
            String cache = ConfigCacheUtil.getString(context, KEY_AB_TEST_PLANS);
            // Restores the highest plan id saved by savePlansToCache; with nothing saved, getLong
            // returns 0, which diffFromNet then sends as clientId.
            Plan.MAX_ID = ConfigCacheUtil.getLong(context, KEY_MAX_PLAN_ID);

            if (!TextUtils.isEmpty(cache)) {
                try {
                    Gson gson = new Gson();
                    List<Plan> plans = gson.fromJson(cache,
                            new TypeToken<ArrayList<Plan>>() {
                            }.getType());
                    // A JSON null leaves the field unchanged.
                    if (plans != null) {
                        this.plans = plans;
                    }
                } catch (Exception e) {
                    if (plans != null) {
                        plans.clear();
                        clearCache(context);
                    }
                }
            }
        }

        // Either branch only starts the request; its response handler takes this lock again later.
        if (isSync) {
            syncFromNet(context);
        } else {
            diffFromNet(context);
        }
    }

    /**
     * sync the latest ab test from net
     */
    private void syncFromNet(final Context context) {
        //params
        Map<String, String> params = createSignature.getRequestParams();
        //signature
        Map<String, String> map = createSignature.getCommonSignatureElement();
        // The signature covers the common elements plus every request param; signature itself is
        // added to params afterwards, so it isn't part of what is signed.
        map.putAll(params);
        String signature = createSignature.createSignature(map);
        params.put("signature", signature);
        //headers
        Map<String, String> header = createSignature.getRequestHeader();
        // For sync, params are carried in the URL built by UrlConstants rather than as a form
        // body.
        ApiClient.instance()
                .url(UrlConstants.getAbSyncUrl(params))
                .headers(header)
                .callbackOn(Schedulers.defaultScheduler())
                .get(new ResponseListener() {

                    @Override
                    protected void onSuccess(int code, Object data) {
                        // Every outcome, including a non-string body, counts as an update attempt
                        // for getLastUpdateTime.
                        lastUpdateTime = System.currentTimeMillis();

                        // A non-string body returns without notifying the observer at all.
                        if (!(data instanceof String)) {
                            return;
                        }

                        handleAbSyncResult(context, (String) data);
                    }

                    @Override
                    protected void onFailure(int code, Object data) {
                        lastUpdateTime = System.currentTimeMillis();
                        // Failures report false; handled responses report true through
                        // notifyObserver.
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
     * diff the latest ab test from net
     */
    private void diffFromNet(final Context context) {
        //params
        Map<String, String> params = createSignature.getRequestParams();
        // ts changes on each call, so each diff carries a fresh signature.
        params.put("ts", "" + System.currentTimeMillis());
        // Sends the highest cached plan id, which is 0 before any plan was stored.
        params.put("clientId", "" + Plan.MAX_ID);

        //signature
        Map<String, String> map = createSignature.getCommonSignatureElement();
        map.putAll(params);
        String signature = createSignature.createSignature(map);
        params.put("signature", signature);

        //headers
        Map<String, String> header = createSignature.getRequestHeader();
        // Unlike sync, params go in the POST form and the response is merged rather than swapped
        // in.
        ApiClient.instance().url(UrlConstants.getAbDiffUrl())
                .headers(header)
                .params(params)
                .callbackOn(Schedulers.defaultScheduler())
                .post(new ResponseListener() {

                    @Override
                    protected void onSuccess(int code, Object data) {
                        lastUpdateTime = System.currentTimeMillis();

                        if (!(data instanceof String)) {
                            return;
                        }

                        handleAbDiffResult(context, (String) data);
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
     * handle push msg, request server
     *
     * @param context context
     */
    void handlePush(final Context context) {
        // With no plans loaded, the cache read in handleCacheAndRequest runs first on a background
        // thread; otherwise a full sync is started straight from the caller.
        if (plans == null || plans.size() == 0) {
            sync(context);
        } else {
            syncFromNet(context);
        }
    }

    /**
     * handle ab test sync result
     *
     * @param abJson ab test Json
     */
    private synchronized void handleAbSyncResult(Context context, String abJson) {
        // A null body or unparsable data still notifies the observer with true, leaving plans and
        // cache untouched.
        if (abJson == null) {
            notifyObserver();
            return;
        }

        List<Plan> list = AbData.parseAbSyncData(abJson, createSignature);
        if (list == null) {
            notifyObserver();
            return;
        }

        // A full sync replaces the whole list, so plans missing from the response are dropped.
        plans = list;
        // Order matters: clearOffData removes off plans before the bucket ids and the cached JSON
        // are written.
        String xABTestBucketIds = clearOffData();
        saveBucketIds(context, xABTestBucketIds);
        savePlansToCache(context);
        notifyObserver();
    }

    /**
     * handle ab test diff result
     *
     * @param abJson ab test Json
     */
    private synchronized void handleAbDiffResult(Context context, String abJson) {
        if (abJson == null) {
            notifyObserver();
            return;
        }

        List<Plan> list = AbData.parseAbData(abJson, createSignature);
        if (list == null) {
            notifyObserver();
            return;
        }

        // With nothing loaded, every parsed plan is taken, including off ones; clearOffData drops
        // those below.
        if (plans == null || plans.size() == 0) {
            plans = new ArrayList<>();
            plans.addAll(list);
        } else {
            List<Plan> addList = new ArrayList<>();
            boolean update;
            for (Plan plan : list) {
                boolean exist = false;
                for (Plan cachedPlan : plans) {
                    // Plans are matched by name, so each diffed plan's name must be non-null here.
                    if (plan.name.equals(cachedPlan.name)) {
                        exist = true;
                        // Update when the plan turns on, turns off, or stays on with a new bucket.
                        // For example, cached on with bucket 3 and diff on with bucket 5 updates,
                        // while two off copies, or two on copies with bucket 3, don't.
                        update = (plan.isOn() && !cachedPlan.isOn())
                                || (plan.isOn() && cachedPlan.isOn() && (plan.bucketId != cachedPlan.bucketId))
                                || (!plan.isOn() && cachedPlan.isOn());
                        if (update) {//update
                            cachedPlan.update(plan);
                        }
                    }
                }
                // New names join the list only when on; cached plans absent from the diff stay as
                // they are.
                if (!exist) {
                    if (plan.isOn()) {
                        addList.add(plan);
                    }
                }
            }

            // Additions are gathered separately and appended after the loop, so plans isn't
            // changed while it is being iterated.
            if (addList.size() > 0) {
                plans.addAll(addList);
            }

        }

        String xABTestBucketIds = clearOffData();
        saveBucketIds(context, xABTestBucketIds);
        savePlansToCache(context);
        notifyObserver();
    }

    /**
     * delete all stop test, and generate bucket ids
     *
     * @return X-ABTest-BucketIds
     */
    private synchronized String clearOffData() {
        if (plans == null) {
            return null;
        }

        int count;
        Plan plan;
        StringBuilder bucketIds = new StringBuilder();

        count = 0;
        // Walks from the end so remove(i) doesn't shift entries still to be visited.
        for (int i = plans.size() - 1; i >= 0; i--) {
            plan = plans.get(i);
            if (!plan.isOn()) {//clear data for OFF
                plans.remove(i);
                continue;
            }
            //"," not be counted in 50
            if (!("," + bucketIds).contains("," + plan.bucketId + ",")) {
                // Prefixing a comma makes the check match whole ids: with bucketIds "7,12," the
                // test string is ",7,12,", so 12 is found and 2 is not.
                count++;
                // Past 50 distinct ids the rest are skipped, but the loop goes on, so off plans
                // later in the walk are still removed.
                if (count > 50) {
                    continue;
                }
                bucketIds.append(plan.bucketId).append(",");
            }
        }
        String bucketIdsStr;
        // Drops the trailing comma, e.g. "7,12," becomes "7,12"; an empty builder yields "".
        if (bucketIds.length() > 1) {
            bucketIdsStr = bucketIds.substring(0, bucketIds.length() - 1);
        } else {
            bucketIdsStr = bucketIds.toString();
        }

        return bucketIdsStr;
    }

    /**
     * save bucket ids track cookie to cache
     *
     * @param context      context
     * @param bucketIdsStr ids
     */
    private synchronized void saveBucketIds(Context context, String bucketIdsStr) {
        // With no on plans, the stored cookie is cleared by saving null.
        if (TextUtils.isEmpty(bucketIdsStr)) {
            ConfigCacheUtil.saveString(context, KEY_AB_TEST_BUCKET_IDS, null);
        } else {
            String xABTestBucketIds = "x-abtest-bucketIds=";
            String encodeIds = "";
            try {
                // Commas are percent-encoded, so "7,12" is stored as "x-abtest-bucketIds=7%2C12".
                encodeIds = URLEncoder.encode(bucketIdsStr, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
            xABTestBucketIds = xABTestBucketIds + encodeIds;
            ConfigCacheUtil.saveString(context, KEY_AB_TEST_BUCKET_IDS, xABTestBucketIds);
        }
    }

    /**
     * save to cache
     */
    private synchronized void savePlansToCache(Context context) {
        if (plans == null) {
            return;
        }
        // MAX_ID is recomputed from the surviving plans before the list and the id are both
        // stored, so the two cached values agree.
        Plan.MAX_ID = getMaxPlanId();
        Gson gson = new Gson();
        //save ab test
        String json = gson.toJson(plans);
        ConfigCacheUtil.saveString(context, KEY_AB_TEST_PLANS, json);
        ConfigCacheUtil.saveLong(context, KEY_MAX_PLAN_ID, Plan.MAX_ID);
    }

    /**
     * get max plan id
     */
    private int getMaxPlanId() {
        // Starts at 0, so an empty list or all non-positive ids give 0.
        int maxId = 0;
        if (plans != null && plans.size() > 0) {
            for (Plan plan : plans) {
                if (plan.id > maxId) {
                    maxId = plan.id;
                }
            }
        }

        return maxId;
    }

    /**
     * Save ab test cookie
     *
     * @param context context
     * @param headers http response headers
     */
    public void saveAbTestCookie(Context context, List<String> headers) {
        if (headers == null) {
            return;
        }
        // Only the first header containing the cookie name is examined; the outer break stops the
        // loop even when no segment starts with that name.
        for (String header : headers) {
            if (header.contains("x-mulehorse-bucketIds")) {
                String[] items = header.split(";");
                for (String item : items) {
                    if (item.startsWith("x-mulehorse-bucketIds")) {
                        // Caps the saved segment at 300 characters, so getAbTestCookie's over-300
                        // check doesn't clear it.
                        if (item.length() >= 300) {
                            item = item.substring(0, 300);
                        }
                        ConfigCacheUtil.saveString(context, KEY_X_MULE_HORSE_BUCKET_IDS, item);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Save ab test cookie
     *
     * @param context context
     * @param headers http response headers
     */
    public void saveAbTestCookie(Context context, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        // Same extraction as the list overload, applied to the single Set-Cookie value.
        String cookie = headers.get("Set-Cookie");
        if (cookie == null) {
            return;
        }
        if (cookie.contains("x-mulehorse-bucketIds")) {
            String[] items = cookie.split(";");
            for (String item : items) {
                if (item.startsWith("x-mulehorse-bucketIds")) {
                    if (item.length() >= 300) {
                        item = item.substring(0, 300);
                    }
                    ConfigCacheUtil.saveString(context, KEY_X_MULE_HORSE_BUCKET_IDS, item);
                    break;
                }
            }
        }
    }

    /**
     * get the plan's payload value
     */
    @Nullable
    synchronized String queryPlan(String itemName, String itemValue) throws Exception {
        if (itemName == null || itemValue == null) {
            return null;
        }

        if (plans == null || plans.size() <= 0) {
            return null;
        }

        // Payload keys join item name and value with "&", e.g. ("color", "red") looks up
        // "color&red"; the first match in list order wins.
        String itemKey = itemName + "&" + itemValue;

        //query
        for (Plan plan : plans) {
            if (plan.action == null || plan.action.payload == null) {
                continue;
            }

            for (Map.Entry<String, String> pd : plan.action.payload.entrySet()) {
                if (itemKey.equals(pd.getKey())) {
                    return pd.getValue();
                }
            }
        }

        return null;
    }

    /**
     * get X-ABTest-BucketIds cookie
     */
    String getXABTestBucketIds(Context context) {
        String xABTestBucketIds = ConfigCacheUtil.getString(context, KEY_AB_TEST_BUCKET_IDS);
        // ConfigCacheUtil returns "" rather than null when nothing is stored, so an empty string
        // can come back from here.
        if (xABTestBucketIds != null && xABTestBucketIds.length() > 300) {
            //value too long, clear the cache
            clearCache(context);
            // An over-long value wipes all four A/B keys, not just this one, and reads as null.
            xABTestBucketIds = null;
        }

        return xABTestBucketIds;
    }

    /**
     * get X-MuleHorse-BucketIds cookie
     */
    String getAbTestCookie(Context context) {
        String xMuleHorseBucketIds = ConfigCacheUtil.getString(context, KEY_X_MULE_HORSE_BUCKET_IDS);
        if (xMuleHorseBucketIds != null && xMuleHorseBucketIds.length() > 300) {
            //value too long, clear the cache
            clearCache(context);
            // Same rule as getXABTestBucketIds: an over-long value clears every A/B key.
            xMuleHorseBucketIds = null;
        }

        return xMuleHorseBucketIds;
    }

    /**
     * clear ab test cache in SharedPreferences
     */
    void clearCache(Context context) {
        // Leaves the in-memory plans list as it is; only stored values are removed.
        ConfigCacheUtil.removeByKey(context, KEY_AB_TEST_PLANS);
        ConfigCacheUtil.removeByKey(context, KEY_AB_TEST_BUCKET_IDS);
        ConfigCacheUtil.removeByKey(context, KEY_MAX_PLAN_ID);
        ConfigCacheUtil.removeByKey(context, KEY_X_MULE_HORSE_BUCKET_IDS);
    }

    /**
     * notify observer that the request came back
     */
    private void notifyObserver() {
        // true means a response was handled, even when it held nothing usable.
        if (observer != null) {
            observer.notifyNetBack(true);
        }
    }

    /**
     * get the last request time
     *
     * @return last request time, unit millis
     */
    @Override
    public long getLastUpdateTime() {
        // Stays 0 until the first diff or sync response, whether it succeeded or not.
        return lastUpdateTime;
    }
}
