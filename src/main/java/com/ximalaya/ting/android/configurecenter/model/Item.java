/*
 * Holds one configuration value as text plus a type code, and converts it on demand. Strict
 * getters such as getInt compare metaType with the TYPE_ constants and throw CastException on a
 * mismatch. The overloads taking a default call them and return the default on any exception.
 * getList and getMap decode the text as JSON, picking the element type from metaSubType.
 */
package com.ximalaya.ting.android.configurecenter.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.configurecenter.base.IVFetch;
import com.ximalaya.ting.android.configurecenter.exception.CastException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 格式化后的数据
 * description:存储所有类型的数据，并实现各个数据类型的获取方法，该方法为最终获取数据的入口
 */
public class Item implements IVFetch {
    /**
     * Codes stored in metaType; for lists and maps, metaSubType uses the same codes to name the
     * element type, and only 1 to 4 are decoded.
     */
    public static final int TYPE_BOOLEAN = 1;
    public static final int TYPE_INTEGER = 2;
    public static final int TYPE_FLOAT= 3;
    public static final int TYPE_STR= 4;
    public static final int TYPE_ENUM = 5;
    public static final int TYPE_LIST = 6;
    public static final int TYPE_MAP = 7;
    // 普通json获取到的串(不区分八类型)
    public static final int TYPE_JSON = 10;
    //存储的内容
    public String value;
    //值的类型
    public int metaType;
    //如果是list或者Map则会用这个字段表示里面的泛型类型
    public int metaSubType;
    //配置项的名称（描述）
    public String name;

    /**
     * Copies value and both type codes but keeps name, since Config matches updates to existing
     * items by name.
     */
    @Override
    public void update(Item item) throws Exception {
        this.value = item.value;
        this.metaType = item.metaType;
        this.metaSubType = item.metaSubType;
    }

    /**
     * Boolean.valueOf never throws, so the default is used only on a type mismatch; a boolean item
     * whose text is anything but "true" in any case yields false.
     */
    @Override
    public boolean getBool(boolean defaultValue) throws Exception {
        boolean result;
        try {
            result = getBool();
        } catch (Exception e) {
            return defaultValue;
        }
        return result;
    }

    /**
     * Example: metaType 2 with value "abc" makes getInt throw NumberFormatException, so getInt(7)
     * returns 7; the same catch covers CastException.
     */
    @Override
    public int getInt(int defaultValue) throws Exception {
        int result;
        try {
            result = getInt();
        } catch (Exception e) {
            return defaultValue;
        }
        return result;
    }

    /**
     * Same pattern: metaType 3 with value "1.5" makes getFloat(0f) return 1.5.
     */
    @Override
    public float getFloat(float defaultValue) throws Exception {
        float result;
        try {
            result = getFloat();
        } catch (Exception e) {
            return defaultValue;
        }
        return result;
    }

    /**
     * Returns defaultValue only when getString throws, which needs a non-string type and an empty
     * or null value.
     */
    @Override
    public String getString(String defaultValue) throws Exception {
        String result;
        try {
            result = getString();
        } catch (Exception e) {
            return defaultValue;
        }
        return result;
    }

    @Override
    public Enum getEnum() throws Exception {
        return null;
    }
    @Override
    public List getList() throws Exception {
        // A non-list item returns null rather than throwing, unlike the scalar getters.
        if (this.metaType != TYPE_LIST) {
            return null;
        }
        // Example: metaType 6, metaSubType 2 and value "[1,2]" give an ArrayList<Integer> holding
        // 1 and 2.
        return (List) getListOrMap(TYPE_LIST);
    }

    @Override
    public Map getMap() throws Exception {
        if (this.metaType != TYPE_MAP) {
            return null;
        }
        // Keys are always strings; example: metaSubType 4 and value {"a":"b"} give a HashMap with
        // "a" mapped to "b".
        return (Map) getListOrMap(TYPE_MAP);
    }

    @Override
    public String getJson() throws Exception {
        // Returns the raw text whatever metaType is.
        return value;
    }

    @Override
    public boolean getBool() throws Exception {
        if (this.metaType != TYPE_BOOLEAN) {
            throw new CastException();
        }
        return Boolean.valueOf(this.value);
    }

    @Override
    public int getInt() throws Exception {
        if (this.metaType != TYPE_INTEGER) {
            throw new CastException();
        }
        // Integer.valueOf throws NumberFormatException for non-integer text such as "1.0".
        return Integer.valueOf(this.value);
    }

    @Override
    public float getFloat() throws Exception {
        if (this.metaType != TYPE_FLOAT) {
            throw new CastException();
        }
        return Float.valueOf(this.value);
    }

    @Override
    public String getString() throws Exception {
        // Passes when metaType is TYPE_STR or the value is non-empty, so any item with text can be
        // read as a string.
        if (this.metaType != TYPE_STR && TextUtils.isEmpty(value)) {
            throw new CastException();
        }
        return this.value;
    }

    /**
     * type chooses list or map; a metaSubType outside 1 to 4 or malformed JSON leaves the result
     * null, with the error printed.
     */
    private Object getListOrMap(int type) {
        Object result = null;
        try {
            switch (this.metaSubType) {
                case TYPE_INTEGER:
                    if (type == TYPE_LIST) {
                        Type listType = new TypeToken<ArrayList<Integer>>() {}.getType();
                        result = new Gson().fromJson(value, listType);
                    } else if (type == TYPE_MAP) {
                        Type mapType = new TypeToken<HashMap<String, Integer>>() {}.getType();
                        result = new Gson().fromJson(value, mapType);
                    }
                    break;
                case TYPE_FLOAT:
                    if (type == TYPE_LIST) {
                        Type listType = new TypeToken<ArrayList<Float>>() {}.getType();
                        result = new Gson().fromJson(value, listType);
                    } else if (type == TYPE_MAP) {
                        Type mapType = new TypeToken<HashMap<String, Float>>() {}.getType();
                        result = new Gson().fromJson(value, mapType);
                    }
                    break;
                case TYPE_BOOLEAN:
                    if (type == TYPE_LIST) {
                        Type listType = new TypeToken<ArrayList<Boolean>>() {}.getType();
                        result = new Gson().fromJson(value, listType);
                    } else if (type == TYPE_MAP) {
                        Type mapType = new TypeToken<HashMap<String, Boolean>>() {}.getType();
                        result = new Gson().fromJson(value, mapType);
                    }
                    break;
                case TYPE_STR:
                    if (type == TYPE_LIST) {
                        Type listType = new TypeToken<ArrayList<String>>() {}.getType();
                        result = new Gson().fromJson(value, listType);
                    } else if (type == TYPE_MAP) {
                        Type mapType = new TypeToken<HashMap<String, String>>() {}.getType();
                        result = new Gson().fromJson(value, mapType);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
