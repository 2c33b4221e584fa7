/*
 * Stores audio records in a SQLite table named audioRecord inside the database qf_audio,
 * converting rows to and from AudioRecordEntry. Insert tags each row with the current account's
 * uid. Every read and deleteAll filter by that uid, while update and delete work by id alone. Each
 * public method opens the database, runs one statement, closes it again, and so holds no
 * connection between calls. Insert and update end by calling insertAction, which this class
 * implements as an empty hook.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.audio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;

import java.util.ArrayList;
import java.util.List;

public class AudioSqlHelper extends SQLiteOpenHelper implements InsertActionCallback {
    private static final String TAG = "AudioSqlHelper";

    /**
     * Schema version. onCreate builds the version-4 table in one go, while dbUpgrade adds the
     * columns that older files lack. Raising this value needs a matching step in dbUpgrade and a
     * matching column in onCreate.
     */
    private static final int VERSION = 4;


    public AudioSqlHelper ( Context context, String name, SQLiteDatabase.CursorFactory factory, int version ) {
        super(context, name, factory, version);


    }

    /**
     * Uses the default cursor factory and the current VERSION, so SQLiteOpenHelper triggers
     * onCreate or onUpgrade on first open as needed.
     */
    public AudioSqlHelper ( Context context, String name ) {
        this(context, name, null, VERSION);
    }

    /**
     * Runs only when the database file has no table yet, so fresh installs get every column here
     * and never run dbUpgrade. The m4a path column is spelled mfouraPath, and every read and write
     * in this class uses that name.
     */
    @Override public void onCreate ( SQLiteDatabase db ) {
        db.execSQL("create table audioRecord" + "" +
                "(" + "id INTEGER primary key AUTOINCREMENT , " +
                "uid varchar ," +
                "audioPath varchar," +
                "createTime varchar," +
                "title varchar, " +
                "logoPath varchar," +
                "albumId varchar," +
                "introduction varchar," +
                "uploadFlag int," +
                "duration varchar," +
                "fromId varchar," +
                "imageId varchar," +
                "qfChapterId varchar," +
                "mfouraPath varchar," +
                "updateTime varchar," +
                "editConfigPath varchar," +
                "tags varchar" +
                ")");
    }

    /**
     * SQLiteOpenHelper calls this on open when the stored version is below VERSION, passing the
     * stored and target versions.
     */
    @Override public void onUpgrade ( SQLiteDatabase db, int oldVersion, int newVersion ) {
        dbUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Each block adds the columns of one version and bumps oldVersion, so the blocks chain within
     * one call. Example: a version-1 file gets mfouraPath and updateTime (1→2), then
     * editConfigPath (2→3), then tags (3→4). A version-3 file skips to the tags step only. The
     * guards matter because SQLite rejects adding a column that already exists.
     */
    private void dbUpgrade ( SQLiteDatabase db, int oldVersion, int newVersion ) {
        if (oldVersion < 2) {
            db.execSQL("alter table audioRecord add column " + " mfouraPath varchar");
            db.execSQL("alter table audioRecord add column " + " updateTime varchar");
            oldVersion += 1;
        }

        if (oldVersion < 3) {
            db.execSQL("alter table audioRecord add column " + "editConfigPath varchar");
            oldVersion += 1;
        }

        if (oldVersion < 4) {
            db.execSQL("alter table audioRecord add column " + "tags varchar");
            oldVersion += 1;
        }

        if (oldVersion < newVersion) {
            dbUpgrade(db, oldVersion, newVersion);
        }


    }

    /**
     * Builds a new helper on the application instance for the qf_audio database. Each call returns
     * a separate helper object.
     */
    public static AudioSqlHelper create () {
        return new AudioSqlHelper(MainApplication.getInstance(), "qf_audio");
    }

    /**
     * Rewrites every column except id and uid on the row whose id equals entry.id. The row keeps
     * the uid it was inserted with, and the match ignores the current account. If no row has that
     * id, nothing changes, and insertAction is still called.
     */
    public void update ( AudioRecordEntry entry ) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("albumId", entry.albumId);
        values.put("audioPath", entry.audioPath);
        values.put("createTime", entry.createTime);
        values.put("introduction", entry.introduction);
        values.put("logoPath", entry.logoPath);
        values.put("title", entry.title);
        values.put("uploadFlag", entry.uploadFlag);
        values.put("duration", entry.duration);
        values.put("fromId", entry.fromId);
        values.put("imageId", entry.imageId);
        values.put("qfChapterId", entry.qfChapterId);
        values.put("mfouraPath", entry.m4aPath);
        values.put("editConfigPath", entry.editConfigPath);
        values.put("updateTime", entry.updateTime);
        values.put("tags", entry.tags);

        // entry.id must come from a query. An entry built with the constructor has id 0, which an
        // AUTOINCREMENT key (starting at 1) never holds, so nothing would be updated.
        db.update("audioRecord", values, "id=?", new String[] { String.valueOf(entry.id) });
        // Closing here means the next getWritableDatabase or getReadableDatabase call reopens the
        // file.
        db.close();
        insertAction(entry);




    }
    /**
     * Adds a new row owned by the current uid. The generated id returned by db.insert is
     * discarded, so entry.id keeps its old value. A caller needing the new id must read the row
     * back, for example with queryByColumn on a distinct path.
     */
    public void insert(AudioRecordEntry entry) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("albumId", entry.albumId);
        values.put("audioPath", entry.audioPath);
        values.put("createTime", entry.createTime);
        values.put("introduction", entry.introduction);
        values.put("logoPath", entry.logoPath);
        values.put("title", entry.title);
        values.put("uploadFlag", entry.uploadFlag);
        // The uid is stored exactly as getUid returns it. Rows saved while no account is logged in
        // therefore match only reads made while still logged out.
        values.put("uid",getUid());
        values.put("duration", entry.duration);
        values.put("fromId", entry.fromId);
        values.put("imageId", entry.imageId);
        values.put("qfChapterId", entry.qfChapterId);
        values.put("mfouraPath", entry.m4aPath);
        values.put("editConfigPath", entry.editConfigPath);
        values.put("updateTime", entry.updateTime);
        values.put("tags", entry.tags);

        // db.insert reports failure by returning -1 rather than throwing, and that result is
        // ignored here.
        db.insert("audioRecord", null, values);
        db.close();
        insertAction(entry);
    }

    /**
     * Removes the row with this id whatever uid owns it. A missing id deletes nothing.
     */
    public void delete( int audioEntryId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("audioRecord", "id=?", new String[] { String.valueOf(audioEntryId) });
        db.close();

    }
    /**
     * Removes only the current uid's rows, leaving other accounts' records in place.
     */
    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("audioRecord", "uid=?", new String[] { getUid() });
        db.close();

    }

    /**
     * Returns null unless a row has this id and belongs to the current uid. The id field is copied
     * from the argument rather than read from the cursor.
     */
    public AudioRecordEntry query ( int id ) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM audioRecord WHERE id = ? and uid = ?", new String[] { String.valueOf(id), getUid() });
        AudioRecordEntry audioRecord = null;

        // The id is the primary key, so at most one row can match and a single moveToNext is
        // enough.
        if (cursor.moveToNext()) {

            String audioPath = cursor.getString(cursor.getColumnIndex("audioPath"));
            String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String logoPath = cursor.getString(cursor.getColumnIndex("logoPath"));
            String albumId = cursor.getString(cursor.getColumnIndex("albumId"));
            String introduction = cursor.getString(cursor.getColumnIndex("introduction"));
            int uploadFlag = cursor.getInt(cursor.getColumnIndex("uploadFlag"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            String fromId = cursor.getString(cursor.getColumnIndex("fromId"));
            String imageId = cursor.getString(cursor.getColumnIndex("imageId"));
            String mfouraPath = cursor.getString(cursor.getColumnIndex("mfouraPath"));
            String qfChapterId = cursor.getString(cursor.getColumnIndex("qfChapterId"));
            String updateTime = cursor.getString(cursor.getColumnIndex("updateTime"));
            String editConfigPath = cursor.getString(cursor.getColumnIndex("editConfigPath"));
            String tags = cursor.getString(cursor.getColumnIndex("tags"));

            audioRecord = new AudioRecordEntry();
            audioRecord.id = id;
            audioRecord.albumId = albumId;

            audioRecord.audioPath = audioPath;
            audioRecord.createTime = createTime;
            audioRecord.introduction = introduction;
            audioRecord.title = title;
            audioRecord.uploadFlag = uploadFlag;
            audioRecord.logoPath = logoPath;
            audioRecord.duration = duration;
            audioRecord.fromId = fromId;
            audioRecord.imageId = imageId;
            audioRecord.qfChapterId = qfChapterId;
            audioRecord.m4aPath = mfouraPath;
            audioRecord.updateTime = updateTime;
            audioRecord.editConfigPath = editConfigPath;
            audioRecord.tags = tags;

        }
        cursor.close();
        db.close();
        return audioRecord;
    }


    /**
     * The column name is concatenated into the SQL while value is bound as a parameter. The column
     * must therefore be a literal column name of audioRecord, and an unknown name makes rawQuery
     * throw. Only the first matching row of the current uid is returned, in no defined order, or
     * null if none match.
     */
    public AudioRecordEntry queryByColumn(String column, String value) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM audioRecord WHERE " + column + " = ? and uid = ?", new String[]{value, getUid()});
        AudioRecordEntry audioRecord = null;

        if (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String audioPath = cursor.getString(cursor.getColumnIndex("audioPath"));
            String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String logoPath = cursor.getString(cursor.getColumnIndex("logoPath"));
            String albumId = cursor.getString(cursor.getColumnIndex("albumId"));
            String introduction = cursor.getString(cursor.getColumnIndex("introduction"));
            int uploadFlag = cursor.getInt(cursor.getColumnIndex("uploadFlag"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            String fromId = cursor.getString(cursor.getColumnIndex("fromId"));
            String imageId = cursor.getString(cursor.getColumnIndex("imageId"));
            String qfChapterId = cursor.getString(cursor.getColumnIndex("qfChapterId"));
            String mfouraPath = cursor.getString(cursor.getColumnIndex("mfouraPath"));
            String updateTime = cursor.getString(cursor.getColumnIndex("updateTime"));
            String editConfigPath = cursor.getString(cursor.getColumnIndex("editConfigPath"));
            String tags = cursor.getString(cursor.getColumnIndex("tags"));

            audioRecord = new AudioRecordEntry();
            audioRecord.id = id;
            audioRecord.albumId = albumId;

            audioRecord.audioPath = audioPath;
            audioRecord.createTime = createTime;
            audioRecord.introduction = introduction;
            audioRecord.title = title;
            audioRecord.uploadFlag = uploadFlag;
            audioRecord.logoPath = logoPath;
            audioRecord.duration = duration;
            audioRecord.fromId = fromId;
            audioRecord.imageId = imageId;
            audioRecord.qfChapterId = qfChapterId;
            audioRecord.m4aPath = mfouraPath;
            audioRecord.updateTime = updateTime;
            audioRecord.editConfigPath = editConfigPath;
            audioRecord.tags = tags;

        }
        cursor.close();
        db.close();
        return audioRecord;
    }

    /**
     * Sorting is on updateTime as text, since the column is varchar, so values must share a
     * fixed-width format to sort by age. For example, "9" sorts above "10" in descending text
     * order. Rows with a null updateTime come last, because SQLite treats NULL as smallest. "limit
     * 0, 1" means offset 0 and one row. Returns null when the current uid has no rows.
     */
    public AudioRecordEntry queryNewestByUpdateTime() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM audioRecord WHERE uid = ? order by updateTime desc limit 0, 1", new String[]{getUid()});
        AudioRecordEntry audioRecord = null;

        if (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String audioPath = cursor.getString(cursor.getColumnIndex("audioPath"));
            String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String logoPath = cursor.getString(cursor.getColumnIndex("logoPath"));
            String albumId = cursor.getString(cursor.getColumnIndex("albumId"));
            String introduction = cursor.getString(cursor.getColumnIndex("introduction"));
            int uploadFlag = cursor.getInt(cursor.getColumnIndex("uploadFlag"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            String fromId = cursor.getString(cursor.getColumnIndex("fromId"));
            String imageId = cursor.getString(cursor.getColumnIndex("imageId"));
            String qfChapterId = cursor.getString(cursor.getColumnIndex("qfChapterId"));
            String mfouraPath = cursor.getString(cursor.getColumnIndex("mfouraPath"));
            String updateTime = cursor.getString(cursor.getColumnIndex("updateTime"));
            String editConfigPath = cursor.getString(cursor.getColumnIndex("editConfigPath"));
            String tags = cursor.getString(cursor.getColumnIndex("tags"));

            audioRecord = new AudioRecordEntry();
            audioRecord.id = id;
            audioRecord.albumId = albumId;

            audioRecord.audioPath = audioPath;
            audioRecord.createTime = createTime;
            audioRecord.introduction = introduction;
            audioRecord.title = title;
            audioRecord.uploadFlag = uploadFlag;
            audioRecord.logoPath = logoPath;
            audioRecord.duration = duration;
            audioRecord.fromId = fromId;
            audioRecord.imageId = imageId;
            audioRecord.qfChapterId = qfChapterId;
            audioRecord.m4aPath = mfouraPath;
            audioRecord.updateTime = updateTime;
            audioRecord.editConfigPath = editConfigPath;
            audioRecord.tags = tags;

        }
        cursor.close();
        db.close();
        return audioRecord;
    }

    /**
     * Returns every current-uid row whose uploadFlag equals upLoadStatus, or an empty list if
     * none. The flag is bound as a string, but the int column has INTEGER affinity, so SQLite
     * compares it numerically and "1" matches 1.
     */
    public List<AudioRecordEntry> queryAllByFlag ( int upLoadStatus ) {
        List<AudioRecordEntry> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM audioRecord WHERE uploadFlag = ? and uid = ?", new String[] { String.valueOf(upLoadStatus), getUid() });

        // The same column-to-field copy as the single-row queries, repeated for each row. A new
        // entry per row keeps list elements independent.
        while (cursor.moveToNext()) {
            AudioRecordEntry audioRecord = new AudioRecordEntry();
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String audioPath = cursor.getString(cursor.getColumnIndex("audioPath"));
            String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String logoPath = cursor.getString(cursor.getColumnIndex("logoPath"));
            String albumId = cursor.getString(cursor.getColumnIndex("albumId"));
            String introduction = cursor.getString(cursor.getColumnIndex("introduction"));
            int uploadFlag = cursor.getInt(cursor.getColumnIndex("uploadFlag"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            String fromId = cursor.getString(cursor.getColumnIndex("fromId"));
            String imageId = cursor.getString(cursor.getColumnIndex("imageId"));
            String qfChapterId = cursor.getString(cursor.getColumnIndex("qfChapterId"));
            String mfouraPath = cursor.getString(cursor.getColumnIndex("mfouraPath"));
            String updateTime = cursor.getString(cursor.getColumnIndex("updateTime"));
            String editConfigPath = cursor.getString(cursor.getColumnIndex("editConfigPath"));
            String tags = cursor.getString(cursor.getColumnIndex("tags"));
            audioRecord.id = id;
            audioRecord.albumId = albumId;
            audioRecord.audioPath = audioPath;
            audioRecord.createTime = createTime;
            audioRecord.introduction = introduction;
            audioRecord.title = title;
            audioRecord.uploadFlag = uploadFlag;
            audioRecord.logoPath = logoPath;
            audioRecord.duration = duration;
            audioRecord.fromId = fromId;
            audioRecord.imageId = imageId;
            audioRecord.qfChapterId = qfChapterId;
            audioRecord.m4aPath = mfouraPath;
            audioRecord.updateTime = updateTime;
            audioRecord.editConfigPath = editConfigPath;
            audioRecord.tags = tags;
            list.add(audioRecord);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Resolves the current account through the service registered under "account". It returns the
     * uid in decimal when an account with a positive uid exists, otherwise an empty string. Each
     * filtered method calls this afresh, so a login change between calls changes which rows are
     * visible.
     */
    private String getUid () {
        IAccountService accountService = (IAccountService)ServiceManager.getInstance().getService("account");
        // The account is fetched up to three times and cast to Account each time, so getAccount
        // must keep returning an Account instance.
        if (accountService != null && accountService.getAccount() != null && ((Account) accountService.getAccount()).getUid() > 0L) {
            return String.valueOf(((Account) accountService.getAccount()).getUid());
        }
        return "";

    }

    /**
     * Returns every row owned by the current uid, in no defined order, or an empty list if there
     * are none.
     */
    public List<AudioRecordEntry> queryAll() {
        List<AudioRecordEntry> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM audioRecord WHERE uid = ?", new String[] { getUid() });

        while (cursor.moveToNext()) {
            AudioRecordEntry audioRecord = new AudioRecordEntry();
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String audioPath = cursor.getString(cursor.getColumnIndex("audioPath"));
            String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String logoPath = cursor.getString(cursor.getColumnIndex("logoPath"));
            String albumId = cursor.getString(cursor.getColumnIndex("albumId"));
            String introduction = cursor.getString(cursor.getColumnIndex("introduction"));
            int uploadFlag = cursor.getInt(cursor.getColumnIndex("uploadFlag"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            String fromId = cursor.getString(cursor.getColumnIndex("fromId"));
            String imageId = cursor.getString(cursor.getColumnIndex("imageId"));
            String qfChapterId = cursor.getString(cursor.getColumnIndex("qfChapterId"));
            String mfouraPath = cursor.getString(cursor.getColumnIndex("mfouraPath"));
            String updateTime = cursor.getString(cursor.getColumnIndex("updateTime"));
            String editConfigPath = cursor.getString(cursor.getColumnIndex("editConfigPath"));
            String tags = cursor.getString(cursor.getColumnIndex("tags"));
            audioRecord.id = id;
            audioRecord.albumId = albumId;
            audioRecord.audioPath = audioPath;
            audioRecord.createTime = createTime;
            audioRecord.introduction = introduction;
            audioRecord.title = title;
            audioRecord.uploadFlag = uploadFlag;
            audioRecord.logoPath = logoPath;
            audioRecord.duration = duration;
            audioRecord.fromId = fromId;
            audioRecord.imageId = imageId;
            audioRecord.qfChapterId = qfChapterId;
            audioRecord.m4aPath = mfouraPath;
            audioRecord.updateTime = updateTime;
            audioRecord.editConfigPath = editConfigPath;
            audioRecord.tags = tags;
            list.add(audioRecord);
        }
        cursor.close();
        db.close();
        return list;
    }


    /**
     * Called by insert and update after the database has been closed. Here it does nothing;
     * because the class is not final, a subclass may override it.
     */
    @Override public void insertAction ( AudioRecordEntry audioRecord ) {
    }
}
