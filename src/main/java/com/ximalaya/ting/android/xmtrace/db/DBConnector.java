/*
 * Stores trace records as JSON text rows in an SQLite table whose autoincrement ids give insertion
 * order. A single instance is created lazily on the application context, and every data method is
 * synchronized on it, so inserts, reads and deletes of different threads do not interleave.
 * Batches are taken oldest first and then removed: QueryValues pairs with DeleteValues through the
 * highest id read, and queryAllValues pairs with deleteLatestValue through the row count.
 */
package com.ximalaya.ting.android.xmtrace.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The table of trace records waiting for upload, oldest first. */
public class DBConnector extends SQLiteOpenHelper {
    private static final String TABLE = "trace_data";
    private static volatile DBConnector instance;

    private DBConnector(Context context) {
        super(context, "xm_trace.db", null, 1);
    }

    /**
     * Double-checked locking on the volatile field; the application context keeps the single
     * instance from holding an Activity.
     */
    public static DBConnector getInstance(Context context) {
        if (instance == null) {
            synchronized (DBConnector.class) {
                if (instance == null) instance = new DBConnector(context.getApplicationContext());
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Returns the new row id, or -1 on failure. */
    public synchronized long InsertValues(String json) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("content", json);
            return getWritableDatabase().insert(TABLE, null, cv);
        } catch (Exception e) {
            return -1;
        }
    }

    public synchronized long getCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    /** The oldest {@code limit} rows; null when the table is empty. */
    public synchronized Parameters QueryValues(int limit) {
        StringBuilder sb = new StringBuilder();
        int maxId = -1;
        // Ascending ids plus the limit give the oldest rows; because of the order the last row
        // read has the highest id.
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"_id", "content"}, null, null, null, null, "_id ASC", String.valueOf(limit))) {
            while (c.moveToNext()) {
                // Rows are joined by a newline, none before the first, e.g. "{a}\n{b}".
                if (sb.length() > 0) sb.append('\n');
                sb.append(c.getString(1));
                maxId = c.getInt(0);
            }
        }
        // maxId stays -1 when no row was read, hence null for an empty table. E.g. rows 3, 5, 9
        // with limit 2 give ("row3\nrow5", 5).
        return maxId < 0 ? null : new Parameters(sb.toString(), maxId);
    }

    public synchronized List<String> queryAllValues(int limit) {
        List<String> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"content"}, null, null, null, null, "_id ASC", String.valueOf(limit))) {
            while (c.moveToNext()) list.add(c.getString(0));
        }
        return list;
    }

    /** Deletes every row up to and including {@code id}. */
    public synchronized boolean DeleteValues(int id) {
        try {
            // Deleting by "<= id" removes exactly a batch read by QueryValues as long as no row
            // with a smaller id was added since, which autoincrement ensures.
            getWritableDatabase().delete(TABLE, "_id <= ?", new String[]{String.valueOf(id)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void DeleteValue(long id) {
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    /** Deletes the {@code size} oldest rows, the ones queryAllValues returned. */
    public synchronized boolean deleteLatestValue(int size) {
        try {
            // The subquery picks the same oldest rows in the same order as queryAllValues, e.g.
            // size 2 on ids 3, 5, 9 deletes 3 and 5.
            getWritableDatabase().delete(TABLE, "_id IN (SELECT _id FROM " + TABLE + " ORDER BY _id ASC LIMIT ?)", new String[]{String.valueOf(size)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void DeleteAllRows() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
