/*
 * Declares the configure center's contract. init hands in the app's ICreateSignature, which update
 * and handlePushInfo need, and both declare NoCreateSignatureException for when it is missing.
 * Fetched values are read by group and key, either through getters that take a default or through
 * getters that throw. Registered callbacks are told when a fetch succeeds or fails. The A/B cookie
 * and bucket ids are read and saved against a Context.
 */
package com.ximalaya.ting.android.configurecenter.base;

import android.content.Context;

import com.ximalaya.ting.android.configurecenter.exception.NoCreateSignatureException;
import com.ximalaya.ting.android.configurecenter.exception.NonException;
import com.ximalaya.ting.android.configurecenter.model.Item;

import org.json.JSONObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;

/** The configure center: config groups and A/B plans from the server, read by group and key. */
public interface IConfigureCenter extends IRequest {

    /** Server environment; 4 selects the test host, anything else the release host. */
    @Retention(RetentionPolicy.SOURCE)
    @interface Environment {
    }

    /**
     * Added with registerConfigFetchCallback and removed with unRegisterConfigFetchCallback;
     * onUpdateSuccess reports a fetch that succeeded and onRequestError one that failed.
     */
    interface ConfigFetchCallback {
        void onUpdateSuccess();

        void onRequestError();
    }

    /**
     * Must come before update and handlePushInfo; error code 1015 of ConfigException tells the
     * caller to call init first when no ICreateSignature is set.
     */
    IConfigureCenter init(Context context, ICreateSignature createSignature);

    void switchEnvironment(Context context, @Environment int environment);

    void update(Context context, String... groupNames) throws NoCreateSignatureException;

    void handlePushInfo(Context context, String data) throws NoCreateSignatureException;

    void registerConfigFetchCallback(ConfigFetchCallback configFetchCallback);

    void unRegisterConfigFetchCallback(ConfigFetchCallback configFetchCallback);

    /**
     * These getters take a default value, while the overloads without one declare NonException,
     * which stands for no value or no value of the asked type for that group and key.
     */
    boolean getBool(String groupName, String key, boolean defVal);

    int getInt(String groupName, String key, int defVal);

    float getFloat(String groupName, String key, float defVal);

    String getString(String groupName, String key, String defVal);

    Enum getEnum(String groupName, String key);

    List getList(String groupName, String key);

    Map getMap(String groupName, String key);

    JSONObject getJson(String groupName, String key);

    String getJsonString(String groupName, String key, String defVal);

    Item getItemSetting(String groupName, String key);

    /**
     * Unlike the defaulting getters above, these have no fallback and report a missing or mistyped
     * value through NonException.
     */
    boolean getBool(String groupName, String key) throws NonException;

    int getInt(String groupName, String key) throws NonException;

    float getFloat(String groupName, String key) throws NonException;

    String getString(String groupName, String key) throws NonException;

    void setEnvironment(int environment);

    int getEnvironment();

    String getXABTestBucketIds(Context c);

    void removeConfigSettings(Context c);

    String getAbTestCookie(Context c);

    /**
     * Two ways to save the A/B cookie: as a list of cookie contents, or as a map of names to
     * values.
     */
    void saveAbTestCookie(Context c, List<String> abTestCookieContents);

    void saveAbTestCookie(Context c, Map<String, String> abTestCookies);
}
