/*
 * Tracks whether the app uses online or test servers, and derives hosts, URLs and push credentials
 * from that choice. The environment code is read from preferences on first use, defaults to
 * online, and is then cached in a static field. setEnvCode updates both the cache and the stored
 * preference, so the choice survives restarts. Every host and credential getter goes through
 * isTest, so any code other than ENV_TEST resolves to the online values.
 */
package com.ximalaya.ting.android.mountains.common;

import androidx.annotation.IntDef;

import com.ximalaya.ting.android.mountains.utils.PreferencesUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

/**
 * 环境模式管理类
 */
public class Environment {

    public static final int ENV_ONLINE = 1;

    public static final int ENV_TEST = 4;

    /**
     * Marker meaning the code hasn't been loaded yet; getEnvCode replaces it on the first call.
     */
    public static final int ENV_UNDEFINED = -1;

    private static final String KEY_ENV = "env_code";
    
    private static final String ENV_TEST_STR = "test";

    private static final String ENV_RELEASE_STR = "online";

    private static final long PUSH_APP_ID_ONLINE = 0L;

    private static final String PUSH_APP_KEY_ONLINE = "YOUR_PUSH_APP_KEY_ONLINE";

    private static final long PUSH_APP_ID_TEST = 0L;

    private static final String PUSH_APP_KEY_TEST = "YOUR_PUSH_APP_KEY_TEST";

    private static int currentEnv = ENV_UNDEFINED;

    @IntDef(value = {ENV_ONLINE, ENV_TEST})
    @Retention(RetentionPolicy.SOURCE)
    public @interface EnvCode {}

    /**
     * 获取应用环境
     */
    @EnvCode
    public static int getEnvCode(){
        // Only the first call reads preferences. A stored value outside the EnvCode set still
        // passes through here, and getEnvString then returns "unknown".
        if (currentEnv == ENV_UNDEFINED) {
            currentEnv = PreferencesUtil.getInt(KEY_ENV, ENV_ONLINE);
        }
        return currentEnv;
    }

    public static String getEnvString(){
        switch (getEnvCode()) {
            case ENV_ONLINE:
                return ENV_RELEASE_STR;
            case ENV_TEST:
                return ENV_TEST_STR;
            default:
                return "unknown";
        }
    }

    /**
     * 设置应用环境
     */
    public static void setEnvCode(@EnvCode int envCode){
        Environment.currentEnv = envCode;
        PreferencesUtil.putInt(KEY_ENV, envCode);
    }

    /**
     * 获取启动地址
     */
    public static String getHost(){
        if (isTest()) {
            return ApiConstants.HOST_TEST;
        } else {
            return ApiConstants.HOST_ONLINE;
        }
    }

    /**
     * 获取后台服务器地址
     */
    public static String getXMLYHost(){
        if (isTest()) {
            return ApiConstants.HOST_XMLY_TEST;
        } else {
            return ApiConstants.HOST_XMLY_ONLINE;
        }
    }

    /**
     * Returns the upload-service host, unlike getXMLYHost above, which returns the backend host.
     */
    public static String getXmlyHost() {
        if (isTest()) {
            return ApiConstants.HOST_XMLY_UPLOAD_TEST;
        } else {
            return ApiConstants.HOST_XMLY_UPLOAD_ONLINE;
        }
    }

    public static String getXmlyUploadUrl(String path) {
        return getXmlyHost() + path;
    }

    public static String getUrl(String url){
        return getHost() + url;
    }

    public static String getUrl(String url, Map<String, String> params){
        // Example: params {a=1, b=2} build host+url+"?a=1&b=2&", and the trailing "&" is then cut
        // to give "?a=1&b=2". Keys and values are appended as given, in the map's iteration order.
        // An empty map leaves a trailing "?".
        StringBuilder sb = new StringBuilder(getHost() + url + "?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        if (sb.toString().endsWith("&")) {
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        }
        return sb.toString();
    }

    public static boolean isTest(){
        return getEnvCode() == ENV_TEST;
    }

    public static long getXiaomiAppId(){
        if (isTest()) {
            return PUSH_APP_ID_TEST;
        } else {
            return PUSH_APP_ID_ONLINE;
        }
    }

    public static String getXiaomiAppKey(){
        if (isTest()) {
            return PUSH_APP_KEY_TEST;
        } else {
            return PUSH_APP_KEY_ONLINE;
        }
    }
}
