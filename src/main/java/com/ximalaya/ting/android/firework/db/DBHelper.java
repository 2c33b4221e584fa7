/*
 * Opens the pop-up SQLite database and defines its three tables: a per-ad show history, a global
 * frequency record keyed by tag, and shown fireworks keyed by plan and firework id.
 */
package com.ximalaya.ting.android.firework.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The tables of firework.db: ad show history, the global frequency record, shown fireworks. */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement _id gives each showing its own row, so one firework can appear many
        // times in the history.
        db.execSQL("CREATE TABLE IF NOT EXISTS firework_show_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "firework_id INTEGER, show_time INTEGER, res_md5 TEXT, dest_url TEXT, res_type INTEGER, other TEXT)");
        // tag is the primary key, so each tag has one row; the columns match FireworkData's limit
        // and counter fields.
        db.execSQL("CREATE TABLE IF NOT EXISTS global_control (tag TEXT PRIMARY KEY, intervalMilliseconds INTEGER, "
                + "lastPopupTime INTEGER, limitCount INTEGER, resourceIntervals INTEGER, todayInitTime INTEGER, showCount INTEGER)");
        // The composite key allows only one row for each pair of plan and firework id.
        db.execSQL("CREATE TABLE IF NOT EXISTS firework_info (planId INTEGER, fireworkId INTEGER, hasShow INTEGER, "
                + "lastShowTime INTEGER, destUrl TEXT, resMd5 TEXT, PRIMARY KEY (planId, fireworkId))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all three tables before recreating them, so stored history and
        // counters are lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS firework_show_info");
        db.execSQL("DROP TABLE IF EXISTS global_control");
        db.execSQL("DROP TABLE IF EXISTS firework_info");
        onCreate(db);
    }
}
