/*
 * Sends share requests through the "http" service, choosing test or production endpoints by
 * Environment.isTest. share builds a GET query from the params after URL-encoding the q and
 * tag_name values, and hands the response to the caller's callback. checkState posts the params as
 * a JSON body and takes no action on the outcome. The query string lists keys in sorted order.
 */
package com.ximalaya.ting.android.mountains.utils.share;

import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.service.ServiceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class ShareHttpManager {

    private static final String BASE_URL = "http://mobile.example/thirdparty-share/share/content?";
    private static final String BASE_TEST_URL = "http://mobile.test.example/thirdparty-share/share/content?";


    private static final String CHECK_STATE = "http://mobile.example//thirdparty-share/share/stat";
    private static final String CHECK_TEST_STATE = "http://mobile.test.example//thirdparty-share/share/stat";


    public void checkState(Map<String, String> params) {
        IHttpService httpRequest = ServiceManager.getInstance().getService("http");
        // Both callback methods are empty, so the result and any error of this post never reach
        // the caller.
        httpRequest.httpPostString(Environment.isTest()? CHECK_TEST_STATE: CHECK_STATE,
                new JSONObject(params).toString(),  String.class, CacheType.DISABLED,null, new HttpFactory.Callback() {
                    @Override
                    public void onError(Exception e) {

                    }

                    @Override
                    public void onSuccess(BaseHttpTask.ResponseValueDefault value) {

                    }
                });
    }

    public void share(Map<String, String> params, HttpFactory.Callback callback) {
        IHttpService httpRequest = ServiceManager.getInstance().getService("http");


        // encoderName changes params in place before ConvertMap2HttpParams reads them, so the
        // caller's map ends up holding the encoded values.
        httpRequest.httpGet(
                (Environment.isTest()? BASE_TEST_URL: BASE_URL) + ConvertMap2HttpParams(encoderName(params)),
                String.class, CacheType.DISABLED, null,
                callback);
    }


    /**
     * Emits key=value pairs joined by &, with keys in sorted order; for example, {b=2, a=1} gives
     * a=1&b=2, and a null map gives an empty string.
     */
    public String ConvertMap2HttpParams(Map<String, String> params) {
        if (null == params) {
            return "";
        }
        StringBuilder httpParams = new StringBuilder();
        // A natural-order TreeMap throws on a null key, so params must not contain one.
        Map<String, String> sortedParams = new TreeMap<>();
        sortedParams.putAll(params);
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            String value = entry.getValue();
            if (null != value) {
                httpParams.append(entry.getKey());
                httpParams.append("=");
                httpParams.append(value);
                httpParams.append("&");
            } else {
                // Null-valued entries are skipped and removed from the caller's map, while the
                // sorted copy being iterated is left unchanged.
                if (entry.getKey() != null) params.remove(entry.getKey());
            }
        }

        // Drops the trailing &; for example, a=1&b=2& becomes a=1&b=2.
        if (!params.isEmpty() && httpParams.length() > 0) {
            httpParams.deleteCharAt(httpParams.length() - 1);
        }
        return httpParams.toString();
    }

    /**
     * Changes the map in place and encodes the values of both q and tag_name when they are
     * present.
     */
    public Map<String, String> encoderName(Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            // key.equals throws on a null key, so params must not contain one.
            if (key.equals("q") || key.equals("tag_name")) {
                String name = null;
                try {
                    // A null value for q or tag_name makes encode throw; if encoding fails, name
                    // stays null and ConvertMap2HttpParams later drops the entry.
                    name = URLEncoder.encode(entry.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // put on a key that is already present only replaces its value, so iteration over
                // the entry set carries on.
                params.put(key, name);
                continue;
            }

        }
        return params;
    }
}
