/*
 * Wraps one private SharedPreferences file named "qf_data" behind a shared instance, with typed
 * getters and setters and JSON text storage for string maps and string lists. Every write builds
 * an editor and passes it through apply(), so a change shows up in memory at once and reaches disk
 * in the background. The token and cookie helpers sit on top of this. The cookie is encrypted with
 * NativeTool before saveString and decrypted on read. It is then checked by isValidMessageAudio,
 * and the stored value is wiped when the check fails.
 */
package com.ximalaya.ting.android.mountains.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ximalaya.android.teaencrypt.NativeTool;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.opensdk.datatrasfer.AccessTokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QFSharedPreferencesUtil {
    /**
     * Created lazily on the first getInstance call, and the Context passed then is the one kept.
     * Contexts passed on later calls are ignored.
     */
    private static QFSharedPreferencesUtil instance;
    private Context context;

    public static QFSharedPreferencesUtil getInstance(Context context) {
        if (instance == null) {
            instance = new QFSharedPreferencesUtil(context);
        }
        return instance;
    }

    /**
     * Uses the application object as the Context, so callers with no Context of their own get the
     * same instance.
     */
    public static QFSharedPreferencesUtil getInstance() {
        return QFSharedPreferencesUtil.getInstance(MainApplication.getInstance());
    }

    private SharedPreferences sp;

    public QFSharedPreferencesUtil(Context context) {
        this.context = context;
        this.sp = this.context.getSharedPreferences("qf_data", Context.MODE_PRIVATE);
    }

    public void saveRefreshToken(String refreshToken) {
        saveString("refresh_token_ref", refreshToken);
    }

    /**
     * The token held by AccessTokenManager wins. The stored copy is read only when that token is
     * null or empty, and a missing key comes back as "" from getString.
     */
    public String getRefreshToken() {
        String refreshToken = AccessTokenManager.getInstanse().getRefreshToken();
        if (TextUtils.isEmpty(refreshToken)) {
            refreshToken = getString(
                    "refresh_token_ref");
        }
        return refreshToken;
    }

    /**
     * A null cookie reaches putString as null, and SharedPreferences treats that as removing the
     * key.
     */
    public void saveMainAppCookie(String cookie) {
        String encryStr = null;
        if (cookie == null) {
            encryStr = null;
        } else {
            encryStr = NativeTool.encrypt(
                    MainApplication.getInstance()
                            .getApplicationContext(), "qunfeng", cookie);
        }

        saveString("main_app_cookie",
                encryStr);
    }

    /**
     * Reads the raw encrypted text directly and decrypts it, returning an empty or null result
     * unchanged. A non-empty result that fails isValidMessageAudio is erased through
     * saveMainAppCookie(null) and reported as null, so that value does not survive a failed check.
     */
    public String getMainAppCookie() {
        String encryStr = getsp().getString("main_app_cookie", null);
        String cookie = NativeTool.decrypt(MainApplication.getInstance()
                .getApplicationContext(), "qunfeng", encryStr);
        if (TextUtils.isEmpty(cookie))
            return cookie;
        if (!isValidMessageAudio(cookie)) {
            saveMainAppCookie(null);
            return null;
        }
        return cookie;
    }

    // true if the text holds a run of at least 32 hex digits, or a '/' followed by 's'/'S'
    // with another '/' seven characters later
    private static boolean isValidMessageAudio(String sequence) {
        // Counts consecutive hex digits. For example, 31 digits, a space and then 5 more digits
        // leave the count at 5, so the hex rule does not match.
        int continuousSequence = 0;
        for (int ci = 0; ci < sequence.length(); ci++) {
            char token = sequence.charAt(ci);
            switch (token) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                    // The pre-increment lets the 32nd consecutive digit return true at once,
                    // without scanning the rest.
                    if (32 <= ++continuousSequence) {
                        return true;
                    }
                    break;
                case '/':
                    // Needs at least eight characters after the '/', as ci + 8 is the last one read.
                    // "/s123456/" (9 chars) passes, while "/s123456" (8 chars) fails.
                    if (ci + 8 < sequence.length()) {
                        char sa = sequence.charAt(ci + 1);
                        char sb = sequence.charAt(ci + 8);

                        if ('/' == sb && ('s' == sa || 'S' == sa))
                            return true;
                    }
                // A '/' that does not match falls through to here, so it also ends any hex run.
                default:
                    continuousSequence = 0;
                    break;
            }
        }
        return false;
    }

    /**
     * 存入long
     *
     * @param name
     * @param value
     */
    public void saveLong(String name, long value) {
        apply(sp.edit().putLong(name, value));
    }

    /**
     * 存入float
     *
     * @param name
     * @param value
     */
    public void saveFloat(String name, float value) {
        apply(sp.edit().putFloat(name, value));
    }

    /**
     * 取出float，不存在时返回-1
     *
     * @param name
     * @return
     */
    public float getFloat(String name) {
        // -1 doubles as the "missing" value, so a stored -1 cannot be told apart from an absent
        // key. getLong(String) works the same way.
        return sp.getFloat(name, -1);
    }

    /**
     * Editor.apply updates the in-memory values immediately, writes to disk asynchronously and
     * reports no failure.
     */
    public void apply(SharedPreferences.Editor editor){
        editor.apply();
    }

    public SharedPreferences getsp() {
        return sp;
    }

    /**
     * 取出long，不存在时返回-1
     *
     * @param name
     * @return
     */
    public long getLong(String name) {
        return sp.getLong(name, -1);
    }

    public long getLong(String name, long defValue) {
        return sp.getLong(name, defValue);
    }

    /**
     * 存入string
     *
     * @param key
     * @param value
     */
    public void saveString(String key, String value) {
        apply(sp.edit().putString(key, value));
    }

    /**
     * 取出string，不存在时返回空串
     *
     * @param key
     * @return
     */
    public String getString(String key) {
        return sp.getString(key, "");
    }

    public void saveInt(String key, int value) {
        apply(sp.edit().putInt(key, value));

    }

    public int getInt(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    /**
     * A missing key passes null to parseDouble, whose exception is caught. Missing and unparsable
     * values both yield null.
     */
    public Double getOptDouble(String key) {
        String ret = sp.getString(key, null);
        try {
            return Double.parseDouble(ret);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Boolean.parseBoolean returns false for null or for any text other than "true" in any case. A
     * missing or odd value therefore yields false here.
     */
    public Boolean getOptBoolean(String key) {
        String ret = sp.getString(key, null);
        try {
            return Boolean.parseBoolean(ret);
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * 取出double
     *
     * @param key
     * @return
     */
    public Double getDouble(String key) {
        // Checks for a missing key before parsing. Missing or non-numeric text yields null.
        String ret = sp.getString(key, null);
        if (ret != null) {
            try {
                return Double.parseDouble(ret);
            } catch (Exception exp) {
            }
        }
        return null;
    }

    /**
     * 存入HashMap
     *
     * @param key
     * @param map
     */
    public void saveHashMap(String key, Map<String, String> map) {
        // Stored as a JSON object string, which getHashMapByKey or getConcurrentHashMapByKey turn
        // back into entries.
        JSONObject jsonObject = new JSONObject(map);
        apply(sp.edit().putString(key, jsonObject.toString()));
    }

    public void saveConcurrentHashMap(String key, ConcurrentHashMap<String, Object> map) {
        JSONObject jsonObject = new JSONObject(map);
        apply(sp.edit().putString(key, jsonObject.toString()));
    }

    /**
     * A missing key parses as "{}" and yields an empty map. Text that is not a JSON object throws,
     * the exception is swallowed, and an empty map is returned.
     */
    public ConcurrentHashMap<String, String> getConcurrentHashMapByKey(String key) {
        ConcurrentHashMap<String, String> temp = new ConcurrentHashMap<String, String>();
        String string = sp.getString(key, "{}");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(string);
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                // The parameter is reused as the loop variable, so the original key is gone after
                // this point.
                key = it.next();
                temp.put(key, jsonObject.optString(key));
            }
        } catch (Exception exp) {
        }
        return temp;
    }

    /**
     * Decodes the same way as getConcurrentHashMapByKey, but into a plain HashMap. Non-string
     * values come back as text, so a stored number 5 reads as "5".
     */
    public HashMap<String, String> getHashMapByKey(String key) {
        HashMap<String, String> temp = new HashMap<String, String>();
        String string = sp.getString(key, "{}");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(string);
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                key = it.next();
                temp.put(key, jsonObject.optString(key));
            }
        } catch (Exception exp) {
        }
        return temp;
    }

    /**
     * 存入boolean
     *
     * @param key
     * @param value
     */
    public void saveBoolean(String key, boolean value) {
        apply(sp.edit().putBoolean(key, value));
    }

    public boolean getBoolean(String name) {
        return sp.getBoolean(name, false);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return sp.getBoolean(name, defaultValue);
    }

    public void saveCopyOnWriteList(String key,
                                    CopyOnWriteArrayList<String> cowal) {
        // Gson writes the list as a JSON array such as ["a","b"], and org.json reads it back.
        apply(sp.edit().putString(key, new Gson().toJson(cowal)));
    }

    /**
     * A missing key defaults to "{}", which is not a JSON array. The parse throws, the exception
     * is swallowed and an empty list is returned. getArrayList behaves the same way.
     */
    public CopyOnWriteArrayList<String> getCopyOnWriteList(String key) {
        CopyOnWriteArrayList<String> temp = new CopyOnWriteArrayList<String>();
        String string = sp.getString(key, "{}");
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(string);
            for (int i = 0; i < jsonArray.length(); i++) {
                temp.add(jsonArray.optString(i));
            }
        } catch (Exception exp) {
        }
        return temp;
    }

    public void saveArrayList(String key, ArrayList<String> arrayList) {
        apply(sp.edit().putString(key, new Gson().toJson(arrayList)));
    }

    public ArrayList<String> getArrayList(String key) {
        ArrayList<String> temp = new ArrayList<String>();
        String string = sp.getString(key, "{}");
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(string);
            for (int i = 0; i < jsonArray.length(); i++) {
                temp.add(jsonArray.optString(i));
            }
        } catch (Exception exp) {
        }
        return temp;
    }

    /**
     * 添加String进队列然后存
     *
     * @param key
     * @param s
     */
    public void appendStringToList(String key, String s) {
        // getArrayList never returns null, and the list is rewritten even when s is already
        // present. For example, ["a"] plus "b" stores ["a","b"], while ["a"] plus "a" stores ["a"]
        // again.
        ArrayList<String> list = getArrayList(key);
        if (list != null && !list.contains(s)) {
            list.add(s);
        }
        saveArrayList(key, list);
    }

    public void removeByKey(String keyname) {
        apply(sp.edit().remove(keyname));
    }

    public boolean contains(String key) {
        return sp.contains(key);

    }

    public void clear() {
        // Removes every key in "qf_data", including the stored refresh token and the encrypted
        // cookie.
        apply(sp.edit().clear());
    }

}
