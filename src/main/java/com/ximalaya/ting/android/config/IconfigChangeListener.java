package com.ximalaya.ting.android.config;

import com.google.gson.JsonElement;

/**
 * 配置更新监听器
 */
public interface IconfigChangeListener {

    /**
     * 配置更新通知
     *
     * @param cfgKey    配置Key
     * @param oldValJO  原值
     * @param curValJO  现值
     */
    void onConfigChange(String cfgKey, JsonElement oldValJO, JsonElement curValJO);
}
