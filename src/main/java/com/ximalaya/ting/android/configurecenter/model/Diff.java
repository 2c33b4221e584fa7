/*
 * Holds a diff response decoded by Gson, mapping group name to DiffData. Each DiffData keeps its
 * item lists as a raw JSON string until parseDiffItems turns it into lists keyed "addItems",
 * "updateItems" and "deleteItems".
 */
package com.ximalaya.ting.android.configurecenter.model;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 *  差量更新
 */
public class Diff {
    /**
     * 当前差量的数据
     */
   public ArrayMap<String,DiffData> diff;

    /**
     * 某个key下某个版本的自由差量数据
     */
    public static class DiffData{
        public String gourpName;
        @SerializedName("data")
        public String data;
        public ArrayMap<String,List<Item>> diffItems;
        public int version;

        /**
         * Leaves diffItems null when data is empty or cannot be decoded.
         */
        public void parseDiffItems(){
            if(TextUtils.isEmpty(data)){
                return;
            }
            try{
                diffItems = new Gson().fromJson(data,new TypeToken<ArrayMap<String,List<Item>>>(){}.getType());
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
}
