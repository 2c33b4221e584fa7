/*
 * Builds and edits query strings by plain string concatenation. The varargs appendForms folds its
 * key/value pairs into a map and hands them to the map version. The list and map versions both add
 * "?" when the url has none, join pairs with "&", and skip null or "null" values without encoding
 * keys or values.
 */
package com.ximalaya.ting.android.clean.utils;

import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UriUtils {
    /**
     * 把成对的 key, value 参数拼接到uri之后
     */
    public static String appendForms(String urlWithoutForms, String ... forms) {
        if (forms == null || forms.length == 0) return urlWithoutForms;
        // An odd count means a key lacks its value, so ("a","1","b") throws. Pairs go through a
        // HashMap, so a repeated key keeps its last value and output order is the map's, not the
        // argument order.
        if (forms.length % 2 != 0) {
            throw new IllegalArgumentException("Do you miss a parameter in forms?");
        }
        Map form = new HashMap();
        for (int i = 0; i < forms.length - 1; i += 2) {
            form.put(forms[i], forms[i + 1]);
        }
        return appendForms(urlWithoutForms, form);
    }

    public static String appendForms(String url, List<Pair<String, String>> forms) {
        if (forms == null || forms.isEmpty()) {
            return url;
        }
        if (!url.contains("?")) {
            url = url + "?";
        }
        StringBuilder sb = new StringBuilder(url);
        boolean first = url.endsWith("?") || url.endsWith("&");
        String key, value;
        for (Pair<String, String> pair : forms) {
            key = pair.first;
            value = pair.second;
            if (value != null && !"null".equals(value)) {
                if (first) {
                    first = false;
                    sb.append(key)
                            .append("=")
                            .append(value);
                } else {
                    sb.append("&")
                            .append(key)
                            .append("=")
                            .append(value);
                }
            }
        }
        url = sb.toString();
        return url;
    }

    public static String appendForms(String url, Map<String, ?> forms) {
        if (forms == null || forms.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        if (!url.contains("?")) {
            sb.append("?");
        }
        boolean first = !url.contains("?") || url.endsWith("?") || url.endsWith("&");
        String key;
        String value;
        for (String field : forms.keySet()) {
            key = field;
            // String.valueOf turns a null value into "null", which the check below filters out.
            value = String.valueOf(forms.get(field));
            if (value != null && !"null".equals(value)) {
                if (first) {
                    sb.append(key).append("=").append(value);
                    first = false;
                } else {
                    sb.append("&").append(key).append("=").append(value);
                }
            }
        }
        url = sb.toString();
        return url;
    }

    //替换uri中某个key的值，比如 uri为 ...?nid=53&show=1 时，可以用 replaceUriValue(uri, "nid", "88") 把nid的值替换为88
    public static String replaceUriValue(String uri, String key, String value){
        // Empty input gives null, not the uri. For "p?nid=53&show=1" with nid and 88 the result is
        // "p?nid=88&show=1". "p?xnid=5" stays unchanged, because the match must start the uri or
        // follow "?" or "&".
        if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value) || TextUtils.isEmpty(uri)){
            return null;
        }
        // The key is quoted so regex characters match literally, and the replacement is quoted so
        // "$" or "\" in the value stay literal. Every "key=..." that starts the uri or follows "?"
        // or "&" is replaced up to the next "&".
        return uri.replaceAll("(?<![^?&])("+Pattern.quote(key)+"=[^&]*)", Matcher.quoteReplacement(key+"="+value));
    }
}
