/*
 * Parses a JSON config string into one optional base bundle and a list of business bundles. Both
 * constructors reject an empty string, build a JSONObject and hand it to parse. The isAsset flag
 * decides whether entries become asset-side types (AssetBaseBundle, LocalBundle) or plain
 * BaseBundle2 and Bundle2. Any JSON failure surfaces as BundleException.
 */
package com.ximalaya.reactnative.bundlemanager;

import android.text.TextUtils;

import com.ximalaya.reactnative.bundle.AssetBaseBundle;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundle.LocalBundle;
import com.ximalaya.reactnative.bundlemanager.source.BundleException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析出来的js bundle的配置信息
 *
 */
public class BundleConfig {
    /**
     * 基础类
     */
    private BaseBundle2      baseBundle;

    /**
     * 业务类
     */
    private List<Bundle2> businessBundles;

    /**
     * 自定义config string解析
     *
     * @param config 配置的json字符串
     */
    public BundleConfig(String config) throws BundleException {
        if (TextUtils.isEmpty(config)) {
            throw new BundleException("config cannot be null");
        }

        try {
            JSONObject jo = new JSONObject(config);
            // Behaves the same as the two-argument form with isAsset false.
            parse(jo, false);
        } catch (JSONException e) {
            throw new BundleException(e);
        }
    }

    /**
     * 自定义config string解析
     *
     * @param config 配置的json字符串
     * @param isAsset 是否是预设bundle
     */
    public BundleConfig(String config, boolean isAsset) throws BundleException {
        if (TextUtils.isEmpty(config)) {
            throw new BundleException("config cannot be null");
        }

        try {
            JSONObject jo = new JSONObject(config);
            parse(jo, isAsset);
        } catch (JSONException e) {
            throw new BundleException(e);
        }
    }

    public BaseBundle2 getBaseBundle() {
        return baseBundle;
    }

    /**
     * Stays null, not an empty list, when the config has no "business" array or the array is
     * empty.
     */
    public List<Bundle2> getBusinessBundles() {
        return businessBundles;
    }

    /**
     * 配置的json数据
     *
     * <pre>
     * {
     *     "base": { ... },
     *     "business": [
     *         { ... },
     *         { ... }
     *     ]
     * }
     * </pre>
     *
     */
    private void parse(JSONObject jo, boolean isAsset) throws BundleException {
        if (jo == null) {
            throw new BundleException("config cannot be null");
        }
        JSONObject jsonBaseBundle = jo.optJSONObject("base");
        // A missing or non-object "base" leaves baseBundle null without an error.
        if (jsonBaseBundle != null) {
            baseBundle = isAsset ? new AssetBaseBundle(jsonBaseBundle) : new BaseBundle2(jsonBaseBundle);
        }

        JSONArray businessBundleJsonArray = jo.optJSONArray("business");
        if (businessBundleJsonArray != null) {
            try {
                int count = businessBundleJsonArray.length();
                // For example, {"business":[{...},{...}]} with isAsset true yields two LocalBundle
                // entries and a null base.
                if (count > 0) {
                    businessBundles = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        // getJSONObject throws when an element is not an object. That is rethrown
                        // as BundleException, so the constructor fails instead of returning a
                        // partly filled config.
                        JSONObject bundleJsonData = businessBundleJsonArray.getJSONObject(i);
                        Bundle2 bundle = isAsset ? new LocalBundle(bundleJsonData) : new Bundle2(bundleJsonData);
                        businessBundles.add(bundle);
                    }
                }
            } catch (JSONException e) {
                throw new BundleException(e);
            }
        }
    }
}
