/*
 * Serves HTTP requests from Flutter: get, post and uploadFile, plus checkToken, which asks the
 * account service to check the login token. Each request method validates its argument map (url,
 * header, data, files) and converts header and data values to strings with parseMap. It then hands
 * the request to the platform IHttpService, which httpService() looks up once and caches. Replies
 * come through HttpFactory callbacks: success sends the raw response body string, and failure
 * sends the exception message as an error. Every request is sent with CacheType.DISABLED.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.text.TextUtils;

import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.utils.FileUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class HttpPlugin extends XMMethodChannel.XMMethodCallHandler {

    public static final String NAME = "XMHttp";

    /**
     * Stays null until the first httpService() call; after that, the same service object serves
     * every request from this plugin instance.
     */
    private IHttpService mHttpService;

    public HttpPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }

    @Override
    public void realMethodCall(MethodCall call, final MethodChannel.Result result) {
        if (registrar.activity() == null) {
            result.error("error", "registrar.activity() == null", null);
            return;
        }

        final Object arguments = call.arguments;

        switch (call.method) {
            case "get": {
                get((Map) arguments, result);
                break;
            }
            case "post": {
                post((Map) arguments, result);
                break;
            }
            case "uploadFile": {
                uploadFile((Map) arguments, result);
                break;
            }
            case "checkToken": {
                refreshToken(result);
                break;
            }
            default: {
                result.notImplemented();
            }
        }
    }

    /**
     * Needs a non-empty map with a non-empty url, a header holding Content-Type, and a files list
     * of path strings; data is optional. Files whose paths contain control or non-ASCII characters
     * are first copied into the external cache's image directory. Other existing files are sent as
     * they are, and paths that do not exist are dropped.
     */
    private void uploadFile(Map map, final MethodChannel.Result result) {
        if (map == null || map.isEmpty()) {
            result.error("error", "params is empty", null);
            return;
        }

        String url;

        // The cast throws ClassCastException when url is not a String, and that case is answered
        // the same way as missing params.
        try {
            url = (String) map.get("url");
        } catch (Exception e) {
            result.error("error", "params is empty", null);
            return;
        }

        if (TextUtils.isEmpty(url)) {
            result.error("error", "url is empty", null);
            return;
        }


        Map<String, Object> header = null;

        try {
            header = (Map<String, Object>) map.get("header");
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, String> headerMap = parseMap(header);

        // parseMap gives null when header is absent, so a missing header and a header without
        // Content-Type both end here.
        if (headerMap == null || !headerMap.containsKey("Content-Type")) {
            result.error("error", "Content Type empty", null);
            return;
        }

        // data is cast to HashMap here, and parseMap turns a missing data entry into null.
        HashMap<String, String> data = parseMap((HashMap<String, Object>) map.get("data"));

        List<String> files = (List<String>) map.get("files");

        String contentType = headerMap.get("Content-Type");

        Map<String, File> fileMap = new HashMap<>();
        for (int i = 0; i < files.size(); i++) {
            String oriFilePath = files.get(i);
            File fileReal = new File(oriFilePath);
            if (checkValue(oriFilePath)) {
                if (fileReal.exists()) {
                    // Paths with control or non-ASCII characters are copied to the cache under a plain name first
                    try {
                        String dirPath = MainApplication.getInstance().getExternalCacheDir() + File.separator + "image" + File.separator;
                        File fileDir = new File(dirPath);
                        if (!fileDir.exists()) {
                            fileDir.mkdirs();
                        }
                        // A path without a '.' gives a copy with no extension.
                        String suf = oriFilePath.lastIndexOf(".") >= 0 ? oriFilePath.substring(oriFilePath.lastIndexOf(".")) : "";
                        // The copy's name is the current time in milliseconds followed by the
                        // original suffix.
                        String fileName = System.currentTimeMillis() + suf;
                        File fileCopy = new File(dirPath, fileName);
                        if (!fileCopy.exists()) {
                            fileCopy.createNewFile();
                        }

                        try (FileInputStream in = new FileInputStream(fileReal);
                             FileOutputStream out = new FileOutputStream(fileCopy)) {
                            FileUtils.copyStream(in, out);
                            out.flush();
                        }
                        // If the copy throws, the upload is answered with an error reply.
                        fileMap.put("file", fileCopy);
                    } catch (IOException e) {
                        e.printStackTrace();
                        result.error("error", e.getMessage(), null);
                        return;
                    }
                }
            } else {
                if (fileReal.exists()) {
                    fileMap.put("file", fileReal);
                }
            }
        }

        // contentType is passed both on its own and inside headerMap, and data may be null.
        httpService().httpUploadFile(url, contentType, headerMap, fileMap, data, new HttpFactory.Callback() {
            @Override
            public void onError(Exception e) {
                result.error("error", e.getMessage(), null);
            }

            @Override
            public void onSuccess(BaseHttpTask.ResponseValueDefault response) {
                if (result != null && response != null) {
                    result.success(response.rawBodyStr());
                }
            }
        });
    }

    // Whether the value contains control characters (other than tab) or non-ASCII characters
    boolean checkValue(String value) {
        if (value == null)
            return false;
        boolean hasSpecialChar = false;
        for (int i = 0, length = value.length(); i < length; i++) {
            char c = value.charAt(i);
            // For example, "a\tb" gives false, while "a\nb" or "é" gives true; DEL (0x7F) counts
            // as special.
            if (c <= '\u001F' && c != '\t' || c >= '\u007F') {
                hasSpecialChar = true;
                break;
            }
        }
        return hasSpecialChar;
    }

    /**
     * Delegates to the account service's toCheckToken; on success the reply is null.
     */
    private void refreshToken(final MethodChannel.Result result) {
        ((IAccountService) ServiceManager.getInstance().getService("account")).toCheckToken(new IGetDataCallBack<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                result.success(null);
            }

            @Override
            public void onError(int code, String message) {
                // The service's message becomes the error code and the error message is left
                // empty; the numeric code is not passed on.
                result.error(message, "", null);
            }
        });
    }

    /**
     * Unlike post, this does not reject an empty map; an empty map then fails the url check.
     * header and data may each be absent, and buildUrl appends data values to the url as a query
     * string.
     */
    private void get(final Map params, final MethodChannel.Result result) {

        if (params == null) {
            result.error("error", "params is empty", null);
            return;
        }

        String url = null;
        Map<String, Object> data = null;
        Map<String, Object> header = null;

        try {
            url = (String) params.get("url");
        } catch (Exception e) {
            result.error("error", "params is empty", null);
            return;
        }

        if (TextUtils.isEmpty(url)) {
            result.error("error", "url is empty", null);
            return;
        }

        // A failed cast leaves the value null. If the header cast throws, data is not read either,
        // and the request goes out with the bare url.
        try {
            header = (Map<String, Object>) params.get("header");
            data = (Map<String, Object>) params.get("data");
        } catch (Exception e) {
            e.printStackTrace();
        }

        url = buildUrl(url, data);

        // Headers go as strings through parseMap, which yields null when no header was given.
        httpService().httpGet(url, null, CacheType.DISABLED, parseMap(header), new HttpFactory.Callback() {
            @Override
            public void onError(Exception e) {
                result.error("error", e.getMessage(), null);
            }

            @Override
            public void onSuccess(BaseHttpTask.ResponseValueDefault response) {
                if (result != null && response != null) {
                    result.success(response.rawBodyStr());
                }
            }
        });
    }

    /**
     * Needs a non-empty map with a url and a data entry. The Content-Type header chooses the body
     * form. Form-urlencoded, or no recognised type, sends data as form fields and requires a map.
     * application/json or text/plain sends a string body, taking a String as is or converting a
     * map to JSON.
     */
    private void post(final Map<String, Object> params, final MethodChannel.Result result) {

        if (params == null || params.isEmpty()) {
            result.error("error", "params is empty", null);
            return;
        }

        String url;

        try {
            url = (String) params.get("url");
        } catch (Exception e) {
            result.error("error", "params is empty", null);
            return;
        }

        if (TextUtils.isEmpty(url)) {
            result.error("error", "url is empty", null);
            return;
        }


        Map<String, Object> header = null;

        try {
            header = (Map<String, Object>) params.get("header");
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, String> headerMap = parseMap(header);

        Object data = params.get("data");

        if (data == null) {
            result.error("error", "data is empty", null);
            return;
        }

        // Form encoding is the default. A type containing both form-urlencoded and json is treated
        // as form, because that test comes first.
        boolean isJsonPost = false;
        if (headerMap != null && headerMap.containsKey("Content-Type")) {
            String contentType = headerMap.get("Content-Type");
            if (!TextUtils.isEmpty(contentType) && contentType.contains("application/x-www-form-urlencoded")) {
                isJsonPost = false;
            } else if (!TextUtils.isEmpty(contentType) && contentType.contains("application/json") || !TextUtils.isEmpty(contentType) && contentType.contains("text/plain")) {
                isJsonPost = true;
            }
        }

        if (isJsonPost) {
            String jsonString = null;
            if (data instanceof String) {
                jsonString = (String) data;
            } else if (data instanceof Map && data != null) {
                Map<?, ?> dataMap = (Map<?, ?>) data;
                // A map with no entries gives "{}", which is not empty and so is still sent.
                jsonString = new JSONObject(dataMap).toString();
            }

            // An empty string, or data that is neither a String nor a Map, ends in the error
            // below.
            if (!TextUtils.isEmpty(jsonString)) {
                httpService().httpPostString(url, jsonString, null, CacheType.DISABLED, headerMap, new HttpFactory.Callback() {
                    @Override
                    public void onError(Exception e) {
                        result.error("error", e.getMessage(), null);
                    }

                    @Override
                    public void onSuccess(BaseHttpTask.ResponseValueDefault response) {
                        if (result != null && response != null) {
                            result.success(response.rawBodyStr());
                        }
                    }
                });
            } else {
                result.error("param error", "data is not string or map", null);
            }
        } else {
            // A String body under form encoding is rejected here.
            if (data instanceof Map && data != null) {
                Map<String, Object> map = (Map<String, Object>) data;
                httpService().httpPostForm(url, map, null, CacheType.DISABLED, headerMap, new HttpFactory.Callback() {
                    @Override
                    public void onError(Exception e) {
                        result.error("error", e.getMessage(), null);
                    }

                    @Override
                    public void onSuccess(BaseHttpTask.ResponseValueDefault response) {
                        if (result != null && response != null) {
                            result.success(response.rawBodyStr());
                        }
                    }
                });
            } else {
                result.error("param error", "data is not map", null);
            }
        }
    }

    private String buildUrl(String url, Map<String, Object> params) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        if (params == null) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);

        if (!url.contains("?")) {
            sb.append("?");
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            sb.append("&");
        }
        HashMap<String, String> paramsData = parseMap(params);
        String data = convertMap2HttpParams(paramsData);
        sb.append(data);
        return sb.toString();
    }

    /**
     * Looks the service up under "http" in the platform ServiceManager, which is a different class
     * from the app's ServiceManager used for the account service.
     */
    private IHttpService httpService() {
        if (mHttpService == null) {
            mHttpService = (IHttpService) com.ximalaya.android.platform.services.ServiceManager.getInstance().getService("http");
        }
        return mHttpService;
    }

    /**
     * Keys are sorted by TreeMap, so they must be non-null. Keys and values are URL-encoded as
     * UTF-8. Entries with null values are skipped and also removed from the caller's map. For
     * example, {b:"2", a:"1", c:null} gives "a=1&b=2".
     */
    private static String convertMap2HttpParams(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }

        StringBuilder httpParams = new StringBuilder();
        Map<String, String> treeMap = new TreeMap<>();
        treeMap.putAll(params);
        // Looping over the TreeMap copy lets entries be removed from params without disturbing the
        // iteration.
        for (Map.Entry<String, String> entry : treeMap.entrySet()) {
            String value = entry.getValue();
            if (value != null) {
                httpParams.append(encode(entry.getKey()));
                httpParams.append("=");
                httpParams.append(encode(value));
                httpParams.append("&");
            } else {
                if (entry.getKey() != null) {
                    params.remove(entry.getKey());
                }
            }
        }

        // Entries with null values were removed from params above, so params is non-empty only if
        // at least one pair was appended; in that case the last character is the trailing '&'.
        if (!params.isEmpty() && httpParams.length() > 0) {
            httpParams.deleteCharAt(httpParams.length() - 1);
        }

        return httpParams.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Converts every value with toString, so 3 becomes "3" and true becomes "true", and keeps null
     * values as null. A null map gives null rather than an empty map, which is how uploadFile
     * detects an absent header.
     */
    private HashMap<String, String> parseMap(Map<String, Object> params) {
        HashMap<String, String> stringMap = null;
        if (params != null) {
            stringMap = new HashMap<>();
            for (String key : params.keySet()) {
                Object value = params.get(key);
                String valueStr = value != null ? value.toString() : null;
                stringMap.put(key, valueStr);
            }
        }
        return stringMap;
    }

    @Override
    public String getName() {
        return NAME;
    }

}
