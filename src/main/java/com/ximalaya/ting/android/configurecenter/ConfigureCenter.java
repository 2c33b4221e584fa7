/*
 * Serves configuration values from two sources: an AB-test plan lookup, which is checked first,
 * and a per-group configuration item store, which is the fallback. A lazily created singleton
 * gives both sources one shared Observer. That Observer uses the netBack flag to count network
 * returns and then tells the registered ConfigFetchCallbacks whether the update succeeded or
 * failed. init must supply the signature creator before update or handlePushInfo are called, or
 * those two throw. Each typed getter has two forms: one throws NonException when no usable value
 * exists, and the other catches that and returns the caller's default.
 */
package com.ximalaya.ting.android.configurecenter;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ximalaya.ting.android.configurecenter.base.IConfigureCenter;
import com.ximalaya.ting.android.configurecenter.base.ICreateSignature;
import com.ximalaya.ting.android.configurecenter.exception.ConfigException;
import com.ximalaya.ting.android.configurecenter.exception.NoCreateSignatureException;
import com.ximalaya.ting.android.configurecenter.exception.NonException;
import com.ximalaya.ting.android.configurecenter.model.Item;
import com.ximalaya.ting.httpclient.ApiClient;
import com.ximalaya.ting.httpclient.HttpConfig2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureCenter implements IConfigureCenter {
    /**
     * 创建获取签名接口的实现对象
     */
    private ICreateSignature createSignature;

    /**
     * Defaults to 1. switchEnvironment clears cached settings when the value changes, while
     * setEnvironment only stores it; UrlConstants reads this value each time it builds a URL.
     */
    @Environment
    private int environment = 1;

    /**
     * Shared by update, handlePushInfo and Observer.notifyNetBack. When false, the next network
     * return is only recorded; when true, the next return notifies the callbacks and resets the
     * flag to false.
     */
    private AtomicBoolean netBack = new AtomicBoolean(false);

    /**
     * Must be declared before configure and abTest, because field initializers run in order and
     * both constructors receive this reference.
     */
    private Observer observer = new Observer() {

        /**
         * 通知回调更新配置成功
         */
        @Override
        public void updateFinish() {
            // Listeners are called in registration order on whatever thread reports the result.
            if (configFetchCallbacks != null && configFetchCallbacks.size() > 0) {
                for (ConfigFetchCallback configsCallback : configFetchCallbacks) {
                    configsCallback.onUpdateSuccess();
                }
            }
        }

        /**
         * 通知回调更新配置失败
         */
        @Override
        public void updateError() {
            if (configFetchCallbacks != null && configFetchCallbacks.size() > 0) {
                for (ConfigFetchCallback configsCallback : configFetchCallbacks) {
                    configsCallback.onRequestError();
                }
            }
        }
    };

    /**
     * Copy-on-write iteration lets a callback register or unregister listeners while a
     * notification loop is running, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ConfigFetchCallback> configFetchCallbacks = new CopyOnWriteArrayList<>();

    private Configure configure = new Configure(observer);

    private AbTest abTest = new AbTest(observer);

    private ConfigureCenter() {

    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily,
     * and class loading makes that creation thread-safe.
     */
    private static class SingleManagerHolder {
        public static ConfigureCenter instance = new ConfigureCenter();
    }

    public static ConfigureCenter getInstance() {
        return SingleManagerHolder.instance;
    }


    @Override
    public long getLastUpdateTime() {
        // Taking the minimum reports the older of the two sources' update times, so the result is
        // only as recent as the staler source.
        return Math.min(configure.getLastUpdateTime(), abTest.getLastUpdateTime());
    }

    @Override
    public void switchEnvironment(Context context, @Environment int newEnvironment) {
        // Cached AB-test and configuration data is cleared only when the environment actually
        // changes; repeating the current value keeps the caches.
        if (newEnvironment != environment) {
            this.environment = newEnvironment;
            removeConfigSettings(context);
        }
    }

    @Override
    public IConfigureCenter init(Context context, ICreateSignature createSignature) {
        this.createSignature = createSignature;
        ApiClient.instance().init(HttpConfig2.getInstance(context));
        configure.setCreateSignature(createSignature);
        abTest.setCreateSignature(createSignature);
        return this;
    }

    /**
     * 更新ConfigureCenter，包括AbTest配置和Configure配置
     *
     * @param context 上下文对象
     */
    @Override
    public void update(Context context, @Nullable String... groupNames) throws NoCreateSignatureException {
        // Reset even when no group names are given, in which case no request is started at all.
        netBack.set(false);

        if (groupNames != null && groupNames.length > 0) {
            checkIfCreateSignature();

            //先开始和服务器同步abtest信息
            abTest.sync(context);

            //触发下切流
            abTest.pickOff(context);

            configure.update(context, groupNames);
        }
    }

    /**
     * 处理push发来的消息
     *
     * @param context 上下文对象
     * @param data    push发来的消息体
     */
    @Override
    public void handlePushInfo(Context context, String data) throws NoCreateSignatureException {
        // Fails before parsing, so a push that arrives before init triggers nothing.
        checkIfCreateSignature();

        try {
            JSONObject msgJSONObject = new JSONObject(data);
            boolean triggerPickOff = msgJSONObject.optBoolean("triggerPickOff", false);
            if (triggerPickOff) {
                abTest.pickOff(context);
            }

            boolean triggerABTestDiff = msgJSONObject.optBoolean("triggerABTestDiff", false);
            if (triggerABTestDiff) {
                abTest.handlePush(context);
            }

            // optJSONArray returns null when changeGroupNames is missing, so no group update is
            // started and netBack is still set below for any pickOff or AB diff already sent.
            JSONArray jsonArray = msgJSONObject.optJSONArray("changeGroupNames");
            boolean triggerGroup = false;
            if (jsonArray != null && jsonArray.length() > 0) {
                String[] groupNames = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    groupNames[i] = jsonArray.getString(i);
                }

                configure.handlePush(context, groupNames);
                triggerGroup = true;
            }

            //abtest和configure都需要更新时，等两者的网络请求都返回后再调用监听者回调方法
            if (triggerABTestDiff && triggerGroup) {
                netBack.set(false);
            } else {
                // At most one kind of request is in flight, so the flag is set in advance and the
                // first notifyNetBack call notifies listeners immediately.
                netBack.set(true);
            }
        } catch (JSONException e) {
            // Malformed push data is only logged; any pickOff or AB diff that already started
            // keeps running, and netBack is left unchanged.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册ConfigureCenter刷新状态回调，ConfigureCenter内部会通过这个回调函数接口返回更新结果
     *
     * @param configFetchCallback 回调函数实现对象，由用户创建
     */
    @Override
    public void registerConfigFetchCallback(ConfigFetchCallback configFetchCallback) {
        if (configFetchCallback != null) {
            // Duplicates are not filtered, so a callback registered twice is called twice, and
            // each unregister removes only one copy.
            configFetchCallbacks.add(configFetchCallback);
        }
    }

    /**
     * 解注册ConfigureCenter刷新状态回调
     *
     * @param configFetchCallback 回调函数实现对象，由用户创建
     */
    @Override
    public void unRegisterConfigFetchCallback(ConfigFetchCallback configFetchCallback) {
        if (configFetchCallback != null) {
            configFetchCallbacks.remove(configFetchCallback);
        }
    }

    @Override
    public boolean getBool(String groupName, String key, boolean defVal) {
        try {
            // Both a missing item and a value that cannot be converted end up here as
            // NonException, so the caller cannot tell them apart from the default.
            return getBool(groupName, key);
        } catch (NonException e) {
        }

        return defVal;
    }

    @Override
    public int getInt(String groupName, String key, int defVal) {
        try {
            return getInt(groupName, key);
        } catch (NonException e) {
        }

        return defVal;
    }

    @Override
    public float getFloat(String groupName, String key, float defVal) {
        try {
            return getFloat(groupName, key);
        } catch (NonException e) {
        }

        return defVal;
    }

    @Override
    public String getString(String groupName, String key, String defVal) {
        try {
            return getString(groupName, key);
        } catch (NonException e) {
        }

        return defVal;
    }

    @Deprecated
    @Override
    public Enum getEnum(String groupName, String key) {
        // Reads only the configuration store, so an AB-test plan value for this key is ignored
        // here, as it is in getList and getMap.
        Item item = configure.queryItem(groupName, key);
        if (item != null) {
            try {
                return item.getEnum();
            } catch (Exception e) {
            }
        }

        return null;
    }

    @Override
    public List getList(String groupName, String key) {
        Item item = configure.queryItem(groupName, key);
        if (item != null) {
            try {
                return item.getList();
            } catch (Exception e) {
            }
        }

        return null;
    }

    @Override
    public Map getMap(String groupName, String key) {
        Item item = configure.queryItem(groupName, key);
        if (item != null) {
            try {
                return item.getMap();
            } catch (Exception e) {
            }
        }

        return null;
    }

    @Override
    public JSONObject getJson(String groupName, String key) {
        // A plan value that is not valid JSON is logged and then the configuration item is tried,
        // so a JSONObject is returned only if one of the two sources parses.
        String value = checkPlanValue(groupName, key);
        if (value != null) {
            try {
                return new JSONObject(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Item item = configure.queryItem(groupName, key);
        if (item != null) {
            try {
                return new JSONObject(item.getJson());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public String getJsonString(String groupName, String key, String defVal) {
        // A plan value is returned as-is, without checking that it is JSON.
        String value = checkPlanValue(groupName, key);
        if (value != null) {
            return value;
        }

        Item item = configure.queryItem(groupName, key);
        if (item == null) {
            return defVal;
        }

        try {
            return item.getJson();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defVal;
    }

    @Override
    public Item getItemSetting(String groupName, String key) {
        return configure.queryItem(groupName, key);
    }


    @Override
    public boolean getBool(String groupName, String key) throws NonException {
        String value = checkPlanValue(groupName, key);
        try {
            // Boolean.valueOf never throws; it returns true only for "true" in any letter case, so
            // a plan value such as "yes" or "1" returns false and does not fall back to the
            // configuration item.
            if (!TextUtils.isEmpty(value)) {
                return Boolean.valueOf(value);
            }
        } catch (Exception e) {
        }

        Item item = configure.queryItem(groupName, key);
        if (item == null) {
            throw new NonException();
        }

        try {
            return item.getBool();
        } catch (Exception e) {
            throw new NonException();
        }
    }

    @Override
    public int getInt(String groupName, String key) throws NonException {
        String value = checkPlanValue(groupName, key);
        try {
            if (!TextUtils.isEmpty(value)) {
                // A value that is not an integer, or one outside the int range such as
                // "2147483648", throws NumberFormatException. That is caught here and the
                // configuration item is used instead.
                return Integer.valueOf(value);
            }
        } catch (Exception e) {
        }

        Item item = configure.queryItem(groupName, key);
        if (item == null) {
            throw new NonException();
        }

        try {
            return item.getInt();
        } catch (Exception e) {
            throw new NonException();
        }
    }

    @Override
    public float getFloat(String groupName, String key) throws NonException {
        String value = checkPlanValue(groupName, key);
        try {
            if (!TextUtils.isEmpty(value)) {
                return Float.valueOf(value);
            }
        } catch (Exception e) {
        }

        Item item = configure.queryItem(groupName, key);
        if (item == null) {
            throw new NonException();
        }

        try {
            return item.getFloat();
        } catch (Exception e) {
            throw new NonException();
        }
    }

    @Override
    public String getString(String groupName, String key) throws NonException {
        String value = checkPlanValue(groupName, key);
        // Unlike the numeric getters, this checks only for null, so an empty plan string is
        // returned and the configuration item is not consulted.
        if (value != null) {
            return value;
        }

        Item item = configure.queryItem(groupName, key);
        if (item == null) {
            throw new NonException();
        }

        try {
            return item.getString();
        } catch (Exception e) {
            throw new NonException();
        }
    }

    @Override
    public void setEnvironment(int environment) {
        // No caches are cleared, unlike switchEnvironment.
        this.environment = environment;
    }

    @Override
    public int getEnvironment() {
        return environment;
    }

    @Override
    public String getXABTestBucketIds(Context c) {
        return abTest.getXABTestBucketIds(c);
    }

    @Override
    public void removeConfigSettings(Context c) {
        // Clears the AB-test cache and then the configuration cache.
        abTest.clearCache(c);
        configure.clearCache(c);
    }

    @Override
    public String getAbTestCookie(Context c) {
        return abTest.getAbTestCookie(c);
    }

    @Override
    public void saveAbTestCookie(Context c, List<String> abTestCookieContents) {
        abTest.saveAbTestCookie(c, abTestCookieContents);
    }

    @Override
    public void saveAbTestCookie(Context c, Map<String, String> abTestCookies) {
        abTest.saveAbTestCookie(c, abTestCookies);
    }

    private void checkIfCreateSignature() throws NoCreateSignatureException {
        // The error code and its message are both taken from ConfigException.ERR_MESSAGE_MAP.
        if (createSignature == null) {
            throw new NoCreateSignatureException(1015,
                    ConfigException.ERR_MESSAGE_MAP.get(1015));
        }
    }

    @Nullable
    private String checkPlanValue(String groupName, String key) {
        try {
            // Any exception from the AB-test lookup is logged and turned into null, which makes
            // every getter fall back to the configuration store.
            return abTest.queryPlan(groupName, key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    abstract class Observer {
        protected abstract void updateFinish();

        protected abstract void updateError();

        // 第一次网络返回只做标记，第二次返回时才通知监听者
        void notifyNetBack(boolean updateSuccess) {
            // Trace for the case where both requests run: netBack starts false, so the first
            // return sets it to true and exits, and the second return resets it to false and
            // notifies using its own success flag.
            if (!netBack.get()) {
                netBack.set(true);
                return;
            }

            netBack.set(false);
            if (updateSuccess) {
                updateFinish();
            } else {
                updateError();
            }
        }
    }
}
