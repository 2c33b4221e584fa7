/*
 * Serves installed bundles from a SQLite table named after the bundles directory, with the
 * inherited name map in front of it. The base bundle is kept in SharedPreferences under
 * "__baseBundle". Lookups check the map first, query the table on a miss and store any hit in the
 * map; saves replace the row and update the map. Loading or updating a bundle also prunes its
 * version directories under the data dir, keeping only the bundle's own version and the version
 * held in BundleManager's cache.
 */
package com.ximalaya.reactnative.bundlemanager.source;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ximalaya.reactnative.ReactNativeEnvironment;
import com.ximalaya.reactnative.bundle.AssetBaseBundle;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.utils.FileUtils2;
import com.ximalaya.reactnative.utils.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 存放在数据库中的bundle
 *
 */
public class DatabaseSource extends BundleSourceBase {
    /**
     * 上下文
     */
    private Context context;

    /**
     * 数据库操作相关类
     */
    private BundleDbHelper dbHelper;

    private String tableName;

    private SharedPreferences preferences;

    private boolean bundlesLoaded;

    public DatabaseSource(Context context) {
        this.context = context;
        this.tableName = ReactNativeEnvironment.getBundlesDirName();
        // Schema version 1; the helper creates the table the first time the database is opened.
        this.dbHelper = new BundleDbHelper(this.tableName, this.context, 1);
        // A private "bundles" preferences file holds the base bundle JSON.
        this.preferences = this.context.getSharedPreferences("bundles", Context.MODE_PRIVATE);
    }

    @Override
    public BaseBundle2 getBaseBundle() {
        BaseBundle2 baseBundle = readBaseBundle();
        // The in-memory slot is checked first, and preferences are read only when it is empty.
        if (baseBundle == null) {
            String baseBundleInfo = preferences.getString("__baseBundle", null);
            if (!TextUtils.isEmpty(baseBundleInfo)) {
                try {
                    // A stored string that cannot be parsed is logged and treated as no base
                    // bundle.
                    baseBundle = new BaseBundle2(new JSONObject(baseBundleInfo));
                } catch (Exception e) {
                    Logger2.error("parse base from preference error", e);
                }
            }
        }
        // Caches even null, so an absent base is read from preferences again on every call.
        cacheBaseBundle(baseBundle);
        return baseBundle;
    }

    @Override
    public List<Bundle2> getBundles() {
        List<Bundle2> bundles = getAllBundles();

        // 从数据库读取一次
        if (!bundlesLoaded || bundles == null || bundles.isEmpty()) {
            bundles = new ArrayList<>();

            Cursor cursor = null;
            try {
                String query = "SELECT * FROM " + tableName;
                SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
                cursor = sqLiteDatabase.rawQuery(query, null);
                // On an empty table moveToFirst finds no row; cursorToBundle then returns null
                // because the count is zero, and moveToNext ends the loop.
                cursor.moveToFirst();
                do {
                    Bundle2 bundle = dbHelper.cursorToBundle(cursor);
                    if (bundle != null) {
                        // Each loaded bundle triggers cleanup of its stale version directories.
                        onBundleUpdated(bundle);
                        bundles.add(bundle);
                    }
                } while (cursor.moveToNext());

                // Replaces the map entries with freshly parsed objects of the same names.
                putBundles(bundles);
                bundlesLoaded = true;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return bundles;
    }

    @Override
    public Bundle2 findBundle(String bundleName) {
        // A map hit skips the database entirely.
        Bundle2 bundle = getCachedBundle(bundleName);

        // 从数据库进行读取
        if (bundle == null) {
            Cursor cursor = null;
            try {
                String selection = "name=?";
                String[] selectionArgs = { bundleName };
                String query = "SELECT * FROM " + tableName + " WHERE " + selection;
                SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
                // The name is passed as a bound argument rather than placed into the SQL text.
                cursor = sqLiteDatabase.rawQuery(query, selectionArgs);
                cursor.moveToFirst();
                bundle = dbHelper.cursorToBundle(cursor);

                // A null result (no matching row) is ignored by putBundle, so a miss is queried
                // again next time.
                putBundle(bundle);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return bundle;
    }

    @Override
    public void setBundles(List<Bundle2> bundles) {}

    @Override
    public void setBaseBundle(BaseBundle2 baseBundle) {
        cacheBaseBundle(baseBundle);
        // An AssetBaseBundle is only cached in memory and never written to preferences, so a
        // preset base is not persisted.
        if (baseBundle != null && AssetBaseBundle.class.isInstance(baseBundle)) {
            // 预设的BundleInfo不进行存储
        } else {
            // Null removes the stored entry, and commit writes synchronously.
            preferences.edit().putString("__baseBundle", baseBundle == null ? null : baseBundle.getJson()).commit();
        }
    }

    @Override
    public void onBundleRemoved(String bundleName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String whereClause = "name=?";
        String[] whereArgs = { bundleName };
        // Whether a row was deleted decides the map removal: if no row matched, the map entry
        // stays.
        boolean deleted = db.delete(tableName, whereClause, whereArgs) > 0;
        if (deleted) {
            removeBundle(bundleName);
        }
    }

    @Override
    public boolean saveBundle(Bundle2 bundle) throws BundleStoreException {
        if (bundle == null) {
            return false;
        }

        ContentValues values = dbHelper.bundleToValues(bundle);
        // Null values come from a bundle that has no JSON.
        if (values == null || values.size() <= 0) {
            return false;
        }

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // replaceOrThrow overwrites the row with the same name, and a -1 result is still
            // turned into BundleStoreException.
            long id = db.replaceOrThrow(tableName, null, values);
            if (id != -1) {
                putBundle(bundle);
            } else {
                throw new BundleStoreException();
            }
        } catch (SQLException e) {
            throw new BundleStoreException(e);
        }
        return true;
    }

    @Override
    public void onBundleUpdated(Bundle2 bundle) {
        if (bundle == null) {
            return; // 不带brundle信息不做操作
        }

        // The version currently cached in BundleManager is kept alongside the new one.
        Bundle2 cachedBundle = BundleManager.getInstance().getCachedBundle(bundle.getBundleName());

        // Version directories live at dataDir/bundleName/version.
        File bundleDir = new File(ReactNativeEnvironment.getDataDir(), bundle.getBundleName());

        // 目录不存在的时候不用做处理
        if (bundleDir.exists()) {
            // 删除不是使用中的版本
            File[] children = bundleDir.listFiles();
            String version = bundle.getVersion();
            String cachedVersion = cachedBundle == null ? null : cachedBundle.getVersion();
            for (File file : children) {
                String fileName = file.getName();
                boolean isNewVersion = fileName.equals(version);
                boolean isCachedVersion = cachedVersion != null && fileName.equals(cachedVersion);
                // Example: with children 1.0, 1.1 and 1.2, new version 1.2 and cached version 1.0,
                // only 1.1 is deleted. With nothing cached, everything except 1.2 is deleted.
                if (!isNewVersion && !isCachedVersion) {
                    FileUtils2.delete(file);
                }
            }
        }
    }
}
