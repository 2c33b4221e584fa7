/*
 * Owns a SQLite table named like the database, which stores each component as Gson JSON beside its
 * id and version, plus its first and latest open times. getContentValues and convert map
 * components to and from rows, while isRecordExist and updateOpenTime track openings. Upgrading
 * drops the table, so every stored row is lost.
 */
package com.ximalaya.ting.android.hybridview.compmanager.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.ximalaya.ting.android.hybridview.component.Component;

/**
 * The installed-components table: one row per component id with its JSON and open times.
 */
public class CompDBHelp extends SQLiteOpenHelper {
    private final String table;
    private final Gson gson = new Gson();

    public CompDBHelp(String name, Context context, int version) {
        super(context, name, null, version);
        // The database name doubles as the table name and is concatenated into every statement, so
        // it must be a valid SQL identifier.
        this.table = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table
                + " (id TEXT PRIMARY KEY, version TEXT, json TEXT, first_open_time INTEGER, open_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }

    /**
     * @return the component at the cursor's row, or null when the cursor has no row
     */
    public Component convert(Cursor cursor) {
        // These checks do not position the cursor: the caller must already have moved it to a row,
        // because a fresh cursor before its first row is neither empty nor after last.
        if (cursor == null || cursor.getCount() == 0 || cursor.isAfterLast()) {
            return null;
        }
        return gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow("json")), Component.class);
    }

    public ContentValues getContentValues(Component comp) {
        ContentValues values = new ContentValues();
        values.put("id", comp.getID());
        values.put("version", comp.getVersion());
        // The open-time columns are left out, so an insert leaves them null.
        values.put("json", gson.toJson(comp));
        return values;
    }

    /**
     * @return whether the component has been opened before
     */
    public boolean isRecordExist(SQLiteDatabase db, Component comp) {
        try (Cursor cursor = db.rawQuery("SELECT first_open_time FROM " + table + " WHERE id=? AND first_open_time IS NOT NULL",
                new String[]{comp.getID()})) {
            return cursor.getCount() > 0;
        }
    }

    public void updateOpenTime(SQLiteDatabase db, Component comp) {
        long now = System.currentTimeMillis();
        // COALESCE keeps an existing first_open_time and fills it with now only while it is null.
        // After two opens, first_open_time holds the first time and open_time the second.
        db.execSQL("UPDATE " + table + " SET first_open_time = COALESCE(first_open_time, ?), open_time = ? WHERE id=?",
                new Object[]{now, now, comp.getID()});
    }
}
