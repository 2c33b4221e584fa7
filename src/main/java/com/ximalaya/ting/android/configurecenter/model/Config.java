/*
 * Turns server responses into in-memory configuration groups. createConfig parses a full response.
 * It checks that "ret" is 0 and that the "signature" field matches one computed from the "json"
 * text, then maps that text to groups by name. parseBatchDiffData makes the same checks on a diff
 * response. It then merges each group's added, updated and deleted items into a map of groups the
 * caller supplies, using Diff.DiffData to decode each group's item lists. A failed check gives
 * null or false.
 */
package com.ximalaya.ting.android.configurecenter.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.configurecenter.base.ICreateSignature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置
 *  description 负责内存里新增配置的创建<br>
 *  json串的解析<br>
 *  签名的校验<br>
 */
public class Config {
    /**
     * Server result code; any value other than 0 makes both parsers stop before reading the
     * signature.
     */
    public int ret;
    //签名
    public String signature;
    //内容
    public String json;
    public String msg;
    //内存里对应的Map结构
    @SerializedName("json")
    public ArrayMap<String,Group> groups;

    /**
     * 创建配置
     * @param json  服务端返回的json数据
     * description
     * 请求返回的json数据转化成config,校验签名
     */
    @Nullable
    public static Config createConfig(@NonNull String json, ICreateSignature signature) {
        // Returns null on a nonzero ret, a signature mismatch or any parse exception; a missing
        // "ret", "signature" or "json" key throws JSONException and also ends in null.
        Config config = new Config();
        try{
            JSONObject jsonObj = new JSONObject(json);
            config.ret = jsonObj.getInt("ret");
            if(config.ret != 0){
                return null;
            }
            config.signature = jsonObj.getString("signature");
            config.json = jsonObj.getString("json");

            //开始检验签名
            Map<String, String> data = new HashMap<>();
            // Only the "json" text is signed, under the key "json", which is the same shape
            // parseBatchDiffData builds.
            data.put("json", config.json);
            String sign = signature.createSignature(data);
            // Exact string match; a null from the signer simply fails it.
            if(!config.signature.equals(sign)) {
                return null;
            }
            // Groups are decoded only after the signature passes, so a rejected response never
            // yields groups.
            config.groups = new Gson().fromJson(config.json, new TypeToken<ArrayMap<String,Group>>(){}.getType());
            return config;
        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析服务端返回的差量数据
     * @param json 服务端返回的差量json数据
     * @param signature 签名计算
     * @param groups 内存里已有的分组，差量会合并进去
     * @return 是否有配置被改动
     */
    public static boolean parseBatchDiffData(String json, ICreateSignature signature,ArrayMap<String, Group> groups) {
        // changed only turns true when a group has a non-empty added, updated or deleted list, so
        // the caller can skip saving when nothing changed.
        Config config = new Config();
        boolean changed = false;
        try{
            JsonObject root = new JsonParser().parse(json).getAsJsonObject(); // 得到根对象
            // 解析第一层数据
            config.ret = root.get("ret").getAsInt();
            if(config.ret != 0){
                return false;
            }
            config.signature = root.get("signature").getAsString();
            JsonObject diffJson = root.get("json").getAsJsonObject();
            // The signature is checked against this re-serialized Gson text of the "json" object,
            // not against the raw substring of the response.
            String spJson = diffJson.toString();

            //开始检验签名
            Map<String, String> data = new HashMap<>();
            data.put("json", spJson);
            String sign = signature.createSignature(data);
            if(!config.signature.equals(sign)) {
                return false;
            }
            //开始解析差量数据
            Diff diff = new Diff();
           // Each top-level key is a group name; its value carries a version and a "data" string
           // that parseDiffItems decodes in a second pass.
           diff.diff = new Gson().fromJson(spJson, new TypeToken<ArrayMap<String,Diff.DiffData>>(){}.getType());
           if(diff.diff!=null&&diff.diff.size()>0){
               for (Map.Entry<String, Diff.DiffData> entry : diff.diff.entrySet()) {
                   // Errors are caught per group, so a bad group is skipped and the rest still
                   // merge; changes already made to that group stay.
                   try{
                       Diff.DiffData diffData = entry.getValue();
                       // The map key is copied in because the decoded value does not carry its own
                       // group name.
                       diffData.gourpName = entry.getKey();
                       diffData.parseDiffItems();
                       if(diffData.diffItems!=null&&diffData.diffItems.size()>0){
                           //取出已有的分组
                           Group group = groups.get(entry.getKey());
                           // A group missing from the map is created here and stored only if its
                           // diff has items.
                           if(group == null){
                               group = new Group();
                           }
                           // The version comes from the diff even when all three lists turn out
                           // empty.
                           group.version = diffData.version;
                           //依次处理新增、更新和删除的配置
                           List<Item> addItems = diffData.diffItems.get("addItems");
                           if(addItems!=null&&addItems.size()>0){
                               changed = true;
                               // Added items are appended without a name check, so adding a name
                               // already present leaves two items with that name.
                               group.items.addAll(addItems);
                           }
                           List<Item> updateItems = diffData.diffItems.get("updateItems");
                           if(updateItems!=null&&updateItems.size()>0){
                               changed = true;
                               // Each update is applied to every existing item with the same name;
                               // an update whose name matches nothing is dropped, not added.
                               for(Item itemN:updateItems){
                                   for(Item itemO:group.items){
                                       if(itemO.name.equals(itemN.name)){
                                           itemO.update(itemN);
                                       }
                                   }
                               }
                           }
                           List<Item> deleteItems = diffData.diffItems.get("deleteItems");
                           if(deleteItems!=null&&deleteItems.size()>0){
                               changed = true;
                               // Matches are collected first and removed afterwards, so
                               // group.items is not changed while it is being iterated.
                               List<Item> needDelete = new ArrayList<>();
                               for(Item item:deleteItems){
                                   for(Item itemO:group.items){
                                       if(itemO.name.equals(item.name)){
                                           needDelete.add(itemO);
                                       }
                                   }
                               }
                               if(needDelete.size()>0){
                                   group.items.removeAll(needDelete);

                               }

                           }
                           //处理完老的塞新的
                           groups.put(entry.getKey(), group);
                       }
                   }catch (Exception e){
                       e.printStackTrace();
                   }

               }
               // Reached after the loop; a null or empty diff map instead falls through to the
               // final return with false.
               return changed;
           }
        }catch (Exception e){
            e.printStackTrace();
        }
        return changed;
    }


}
