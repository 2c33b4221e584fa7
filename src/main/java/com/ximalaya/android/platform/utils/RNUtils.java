/*
 * Bridges native code and React Native. It emits device events to JS, converts both ways between
 * React bridge maps and arrays and org.json objects, and turns plain Java objects into bridge
 * values through a Gson JSON round trip. Conversions recurse through nested maps and arrays, and
 * the JSON text step is what lets Gson output and bridge types meet. A few small helpers cover the
 * download folder path, directory checks and a hashed unit id.
 */
package com.ximalaya.android.platform.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liulishuo.filedownloader.connection.DefaultConnectionCountAdapter;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RNUtils {

    /**
     * One Gson instance is shared by every conversion in this class and handed out by getGson.
     */
    private static Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    /**
     * 发出事件到RN
     *
     * @param reactContext
     * @param eventName
     */
    public static void sendEvent(ReactContext reactContext,
                                        String eventName) {
        // Sends the event with null params, so JS receives the event name with no payload.
        sendEvent(reactContext, eventName, null);
    }

    /**
     * 发出事件到RN
     *
     * @param reactContext
     * @param eventName
     */
    public static void sendEvent(ReactContext reactContext,
                                        String eventName,
                                 @Nullable WritableMap params) {
        // A null context is also skipped, so in both cases the event is dropped silently and the
        // caller is not told.
        if (reactContext == null ||  reactContext.getLifecycleState() == LifecycleState.BEFORE_CREATE) { // 检测是否处于 RN 销毁状态，如果是则不发送通知。
            return;
        }
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


    public static String getDownloadFileDir(Context context) {

        // With no context the method logs and returns an empty string, so callers must check for
        // "" before building paths on it.
        if (context == null) {
            Log.e("RNUtils", "getDownloadFileDir: context is null");
            return "";
        }
        //文件根目录
        File mp3DownloadCacheDir = new File(context.getExternalFilesDir(null), DefaultConnectionCountAdapter.downloadPath);
        String fileDir = mp3DownloadCacheDir.toString();
        // A trailing separator is ensured so callers can append a file name directly. For example,
        // ".../files/dl" becomes ".../files/dl/".
        if (!fileDir.endsWith(File.separator)) {
            fileDir += File.separator;
        }
        return fileDir;

    }


    /**
     * id做映射
     * @param type
     * @param id
     * @return 由类型和id得出的哈希ID
     */
    public static final long buildUnitId(String type, long id) {
        // Hashes the string type + "+" + id. The result is an int widened to long, so it only
        // spans the int range and different pairs can collide. For example, ("track", 5) hashes
        // the string "track+5".
        return (type + "+" + id).hashCode();
    }

    /**
     * 判断path路径是否为已存在的文件夹
     * @param path
     * @return
     */
    public static boolean pathIsDir(String path){
        // An empty path returns false before any File is created. A path that exists but is a
        // regular file also returns false.
        return !TextUtils.isEmpty(path)
                && new File(path).exists()
                && new File(path).isDirectory();
    }

    /*==========

    Json 类型转换

    ======================*/

    public static JSONObject reactToJSON(ReadableMap value) throws JSONException {

        // Builds a new JSONObject key by key from the bridge map. Null becomes JSONObject.NULL,
        // and nested maps and arrays are converted recursively through the two reactToJSON
        // overloads.
        JSONObject json = new JSONObject();

        ReadableMapKeySetIterator iterator = value.keySetIterator();

        while (iterator.hasNextKey()) {

            String childKey = iterator.nextKey();

            ReadableType type = value.getType(childKey);


            switch (type) {
                case Null:
                    json.put(childKey, JSONObject.NULL);
                    break;
                case Boolean:
                    json.put(childKey, value.getBoolean(childKey));
                    break;
                case Number:

                    try {
                        // Tries int first so whole numbers stay integers, and falls back to double
                        // when the value is not a whole number in int range, or if getInt throws.
                        int intValue = value.getInt(childKey);
                        double doubleValue = value.getDouble(childKey);
                        // For 3.0, getInt gives 3 and 3 == 3.0, so the int 3 is stored. For 2.5,
                        // getInt gives 2 and 2 != 2.5, so 2.5 is stored as a double.
                        if (intValue == doubleValue) {
                            json.put(childKey, intValue);
                        } else {
                            json.put(childKey, doubleValue);
                        }
                    } catch (Exception e) {
                        json.put(childKey, value.getDouble(childKey));
                    }
                    break;
                case String:
                    json.put(childKey, value.getString(childKey));
                    break;
                case Map:
                    json.put(childKey, reactToJSON(value.getMap(childKey)));
                    break;
                case Array:
                    json.put(childKey, reactToJSON(value.getArray(childKey)));
                    break;
            }

        }
        return json;

    }

    public static JSONArray reactToJSON(ReadableArray value) throws JSONException {

        JSONArray json = new JSONArray();

        // Same conversion rules as the map version: int for whole numbers, double otherwise, nested
        // values recursed.
        for (int i = 0; i < value.size(); i++) {

            ReadableType type = value.getType(i);

            switch (type) {
                case Null:
                    // JSONObject.NULL is stored rather than skipping the element, so the indexes
                    // of later elements stay the same as in the source array.
                    json.put(JSONObject.NULL);
                    break;
                case Boolean:
                    json.put(value.getBoolean(i));
                    break;
                case Number:

                    try {
                        int intValue = value.getInt(i);
                        double doubleValue = value.getDouble(i);
                        if (intValue == doubleValue) {
                            json.put(intValue);
                        } else {
                            json.put(doubleValue);
                        }
                    } catch (Exception e) {
                        json.put(value.getDouble(i));
                    }
                    break;
                case String:
                    json.put(value.getString(i));
                    break;
                case Map:
                    json.put(reactToJSON(value.getMap(i)));
                    break;
                case Array:
                    json.put(reactToJSON(value.getArray(i)));
                    break;
            }

        }

        return json;

    }


    /**
     * Builds a new bridge map from the JSON object. Every number reaches JS as a double, and a
     * value matching none of the branches below is left out of the result.
     */
    public static WritableMap jsonToReact(JSONObject value) throws JSONException {

        WritableMap map = Arguments.createMap();
        Iterator<String> iter = value.keys();
        while (iter.hasNext()) {
            String key = iter.next();

            Object childValue = value.get(key);

            // Float and Double are checked before the general Number case so fractional values
            // keep their fraction. Other Numbers go as doubles of their long value, so a long keeps it.
            if (childValue instanceof Float || childValue instanceof Double) {

                map.putDouble(key, value.getDouble(key));

            } else if (childValue instanceof Number) {

                // An Integer 7 is read with getLong as 7L and stored as 7.0. Longs above 2^53 lose
                // precision when widened to double.
                map.putDouble(key, value.getLong(key));

            } else if (childValue instanceof String) {

                map.putString(key, value.getString(key));

            } else if (childValue instanceof JSONObject) {

                map.putMap(key, jsonToReact(value.getJSONObject(key)));

            } else if (childValue instanceof JSONArray) {

                map.putArray(key, jsonToReact(value.getJSONArray(key)));

            } else if (childValue instanceof Boolean) {

                map.putBoolean(key, value.getBoolean(key));

            } else if (childValue == JSONObject.NULL) {

                // A JSON null is kept as an explicit null entry, so the key still exists on the JS
                // side.
                map.putNull(key);

            }
        }

        return map;

    }

    public static WritableArray jsonToReact(JSONArray value) throws JSONException {

        WritableArray array = Arguments.createArray();

        for (int childIndex = 0; childIndex < value.length(); childIndex++) {


            Object childValue = value.get(childIndex);

            // Same order as the object version: fractional types first, other Numbers as doubles
            // of their long value, unmatched values dropped.
            if (childValue instanceof Float || childValue instanceof Double) {

                array.pushDouble(value.getDouble(childIndex));

            } else if (childValue instanceof Number) {

                array.pushDouble(value.getLong(childIndex));

            } else if (childValue instanceof String) {

                array.pushString(value.getString(childIndex));

            } else if (childValue instanceof JSONObject) {

                array.pushMap(jsonToReact(value.getJSONObject(childIndex)));

            } else if (childValue instanceof JSONArray) {

                array.pushArray(jsonToReact(value.getJSONArray(childIndex)));

            } else if (childValue instanceof Boolean) {

                array.pushBoolean(value.getBoolean(childIndex));

            } else if (childValue == JSONObject.NULL) {

                array.pushNull();

            }
        }

        return array;
    }

    /*=================

    对象和 jsObject 转换


    ===================*/

    public static WritableMap createMapFromObject(Object data) {
        // The object is serialized to JSON and parsed back as a generic map. Gson's default
        // parsing turns every number into a Double, so an int field such as 3 arrives in JS as
        // 3.0.
        Map<String, Object> map = getGson().fromJson(getGson().toJson(data), new TypeToken<Map<String, Object>>() {
        }.getType());
        return Arguments.makeNativeMap(map);
    }

    public static WritableArray createArrayFromObject(Object data) {
        WritableArray array = Arguments.createArray();
        try {

            // The object must serialize to a JSON array. A single object serializes to "{...}",
            // new JSONArray throws JSONException, and the empty array made above is returned. A
            // failure during conversion also leaves that empty array.
            array = jsonToReact(new JSONArray(getGson().toJson(data)));

        } catch (JSONException e) {

            e.printStackTrace();

        }

        return array;
    }

    public static <T> T mapCastObjectBean (ReadableMap map, Class<T> clazz) {
        T t = null;
        try {
            // The map goes through JSON text and is then parsed by Gson into clazz. A
            // JSONException is logged and null is returned, while Gson's own parse exceptions are
            // not caught here and reach the caller.
            t = gson.fromJson(reactToJSON(map).toString(), clazz);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return t;
    }

}
