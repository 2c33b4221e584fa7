/*
 * Wraps a SQLite database named after the table, holding one row per bundle with its name as the
 * primary key and its full JSON config as text. It converts the current cursor row to a Bundle2,
 * and a Bundle2 to ContentValues for writes.
 */
package com.ximalaya.reactnative.bundlemanager.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.utils.Logger2;

import org.json.JSONObject;

/**
 * SQLiteOpenHelper实现
 *
 */
class BundleDbHelper extends SQLiteOpenHelper {
    private String tableName;

    public BundleDbHelper(String tableName, Context context, int version) {
        // The file name is the table name plus ".db", so each table lives in its own database
        // file.
        super(context, tableName + ".db", null, version);
        this.tableName = tableName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建bundle信息表
        String sql = "CREATE TABLE IF NOT EXISTS " + tableName
                + " (name TEXT PRIMARY KEY NOT NULL, configJson TEXT NOT NULL)";
        // The primary key on name means a replace with an existing name overwrites that row.
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Cursor转Bundle
     */
    public Bundle2 cursorToBundle(Cursor c) {
        if (c == null) {
            return null;
        }

        Bundle2 bundle = null;
        int cols = c.getColumnCount();
        int rows = c.getCount();
        // A cursor with zero rows yields null. Otherwise the caller must already have moved the
        // cursor to a row.
        if (cols > 0 && rows > 0) {
            // Column index 1 is configJson in the column order from onCreate. The name column is
            // not read back; the bundle is rebuilt from its JSON alone.
            String bundleJson = c.getString(1);
            try {
                bundle = new Bundle2(new JSONObject(bundleJson));
            } catch (Exception e) {
                // Malformed JSON is logged and gives null instead of throwing.
                Logger2.error("convert bundle error", e);
            }
        }
        return bundle;
    }

    /**
     * Bundle转ContentValues
     *
     * @return ContentValues
     */
    public ContentValues bundleToValues(Bundle2 bundle) {
        // A null result here makes DatabaseSource.saveBundle return false.
        if (bundle == null || TextUtils.isEmpty(bundle.getJson())) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("name", bundle.getBundleName());
        values.put("configJson", bundle.getJson());
        return values;
    }
}
