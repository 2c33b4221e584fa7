/*
 * Gives pages a string key-value store backed by SharedPreferences. Each action subclasses
 * StorageAction, which validates the key, opens the preferences file and turns run's result, or
 * any exception, into the callback's response. set stores, get reads and remove deletes.
 */
package com.ximalaya.ting.android.hybridview.provider.localstorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.ximalaya.ting.android.hybridview.HybridEnv;
import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.provider.ActionProvider;
import com.ximalaya.ting.android.hybridview.provider.BaseAction;

import org.json.JSONObject;

/**
 * YA localStorage: set {key, value}, get {key} -> {value}, remove {key}, kept across app starts.
 */
public class LocalStorageProvider extends ActionProvider {

    public LocalStorageProvider() {
        addAction("set", new StorageAction() {
            @Override
            NativeResponse run(SharedPreferences prefs, String key, JSONObject args) {
                // optString stores non-string values as their string form, and a missing value as
                // "".
                prefs.edit().putString(key, args.optString("value")).apply();
                return NativeResponse.success();
            }
        });
        addAction("get", new StorageAction() {
            @Override
            NativeResponse run(SharedPreferences prefs, String key, JSONObject args) throws Exception {
                JSONObject data = new JSONObject();
                // A missing key puts null, which org.json treats as removing the key, so the data
                // comes back without a value field.
                data.put("value", prefs.getString(key, null));
                return NativeResponse.success(data);
            }
        });
        addAction("remove", new StorageAction() {
            @Override
            NativeResponse run(SharedPreferences prefs, String key, JSONObject args) {
                prefs.edit().remove(key).apply();
                return NativeResponse.success();
            }
        });
    }

    /**
     * Template for the storage actions: subclasses supply only run, and this class handles key
     * checks, the preferences lookup and errors.
     */
    abstract static class StorageAction extends BaseAction {
        abstract NativeResponse run(SharedPreferences prefs, String key, JSONObject args) throws Exception;

        @Override
        protected boolean needStatRunloop() {
            return false;
        }

        @Override
        public void doAction(IhybridContainer container, JSONObject args, AsyncCallback callback, Component comp, String compPage) {
            super.doAction(container, args, callback, comp, compPage);
            // optString yields "" for a missing key, so null args and absent keys both fail here.
            String key = args == null ? "" : args.optString("key");
            if (key.isEmpty()) {
                callback.callback(NativeResponse.fail(-1, "key is required"));
                return;
            }
            // The key is used as given in one shared file, so every page and component sees the
            // same entries.
            SharedPreferences prefs = HybridEnv.getAppContext().getSharedPreferences("hybrid_local_storage", Context.MODE_PRIVATE);
            try {
                callback.callback(run(prefs, key, args));
            } catch (Exception e) {
                // String.valueOf turns a null exception message into "null" rather than failing.
                callback.callback(NativeResponse.fail(-1, String.valueOf(e.getMessage())));
            }
        }
    }
}
