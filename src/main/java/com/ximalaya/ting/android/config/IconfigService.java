/*
 * Declares lookup of configuration values by key. It offers typed getters that take a
 * caller-supplied default value, JSON object and array getters, and a full dump. Per-key change
 * listeners are added and removed in matching pairs. Refresh comes in four forms: plain, forced or
 * not, with a completion listener that reports success or failure, and a blocking one that returns
 * the result.
 */
package com.ximalaya.ting.android.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public interface IconfigService {
    int getInt(String key, int defaultValue);

    String getString(String key, String defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    double getDouble(String key, double defaultValue);

    /**
     * 获取某个key对应的object, 如果想获取json类型,请使用 {@link IconfigService#getJsonArray(String)} , {@link IconfigService#getJsonObject(String)}
     */
    Object getObject(String key, Class<?> type);

    JsonObject getJsonObject(String key);

    JsonArray getJsonArray(String key);

    /**
     * 添加某个配置值的监听
     */
    void addListener(String key, IconfigChangeListener listener);

    /**
     * 删除某个配置值的监听
     */
    void removeListener(String key, IconfigChangeListener listener);

    /**
     * 导出当前全部配置
     */
    JsonObject dump();

    /**
     * 配置刷新回调
     */
    interface RefreshListener {
        /**
         * 刷新通知
         * @param ok true刷新成功, false 刷新失败
         */
        void onRefreshComplete(boolean ok);
    }

    /**
     * 刷新, 没有回调
     */
    void refresh();

    /**
     * 刷新, 可选择是否强制刷新
     */
    void refresh(boolean force);

    /**
     * 刷新, 有监听器
     */
    void refresh(RefreshListener listener);

    /**
     * 同步刷新, block 当前线程
     */
    boolean refreshSync();

    boolean isValided();

    String ANY = "*";
}
