/*
 * A lazily created singleton over one writable SQLite database, "VideoCache.db", which holds a
 * video table and a video_part table whose rows are mapped by the Video and VideoPart helpers.
 * Inserts stamp the create and last-use times with the current time and write the generated row id
 * back into the bean. Updates refresh the last-use time before rewriting the row. Deleting a video
 * also deletes its parts by video_id. The open helper takes its Context from VideoDataSource's
 * config, so VideoDataSource must be initialised, as VideoEnv.init does, before the first
 * getInstance call.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class VideoDbHelper {

    /**
     * Sorting ascending by last_use_time and taking one row yields the least recently used video,
     * the natural choice for eviction.
     */
    private static final String QUERY_ELDEST_VIDEO = "SELECT * FROM video ORDER BY last_use_time LIMIT 1";

    private SQLiteDatabase mDatabase;

    private VideoDbHelper() {
        // The database is opened once for the singleton's lifetime. The first open runs onCreate,
        // which builds both tables.
        mDatabase = new SQLiteOpenHelperInner().getWritableDatabase();
    }

    public static VideoDbHelper getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The holder class is initialised by the JVM only on the first getInstance call, so the helper
     * is built exactly once and lazily without explicit locking.
     */
    private static class Holder {
        private static final VideoDbHelper INSTANCE = new VideoDbHelper();
    }

    public void insert(Video video) {
        long timeMillis = System.currentTimeMillis();
        video.setCreateTime(timeMillis);
        video.setLastUseTime(timeMillis);
        ContentValues values = Video.bean2ContentValues(video);
        // SQLiteDatabase.insert returns -1 on failure, and that value is then stored as the bean's
        // id.
        long insertId = mDatabase.insert(Video.TABLE_NAME, null, values);
        video.setId(insertId);
    }

    public void insert(VideoPart part) {
        long timeMillis = System.currentTimeMillis();
        part.setCreateTime(timeMillis);
        part.setLastUseTime(timeMillis);
        ContentValues values = VideoPart.bean2ContentValues(part);
        long insertId = mDatabase.insert(VideoPart.TABLE_NAME, null, values);
        part.setId(insertId);
    }

    public List<Video> queryAllVideo() {
        Cursor cursor = mDatabase.query(Video.TABLE_NAME, null, null, null, null, null, null);
        return Video.cursor2Beans(cursor);
    }

    public void deleteAllVideo() {
        mDatabase.delete(Video.TABLE_NAME, null, null);
        mDatabase.delete(VideoPart.TABLE_NAME, null, null);
    }

    public void deleteAllVideoPart(long videoId) {
        mDatabase.delete(VideoPart.TABLE_NAME, VideoPart.VIDEO_ID + "=?", new String[]{String.valueOf(videoId)});
    }

    public Video queryEldestVideo() {
        Cursor cursor = mDatabase.rawQuery(QUERY_ELDEST_VIDEO, null);
        // Only the first row is mapped. An empty table gives null.
        if (cursor != null && cursor.moveToFirst()) {
            return Video.cursor2Bean(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Looks up a video by exact string equality on the url column. Mapping the cursor, including
     * the no-match case, is left to Video.cursor2Bean.
     */
    public Video queryVideoByUrl(String url) {
        Cursor cursor = mDatabase.query(
                Video.TABLE_NAME,
                null,
                Video.URL + "=?",
                new String[]{url},
                null,
                null,
                null
        );

        return Video.cursor2Bean(cursor);
    }

    public List<VideoPart> queryAllVideoPart(long videoId) {
        Cursor cursor = mDatabase.query(
                VideoPart.TABLE_NAME,
                null,
                VideoPart.VIDEO_ID + "=?",
                new String[]{String.valueOf(videoId)},
                null,
                null,
                null
        );


        return VideoPart.cursor2Beans(cursor);
    }

    public void deleteVideo(long id) {
        //delete video
        mDatabase.delete(Video.TABLE_NAME, Video.ID + "=?", new String[]{String.valueOf(id)});

        //delete video's video part
        mDatabase.delete(VideoPart.TABLE_NAME, VideoPart.VIDEO_ID + "=?", new String[]{String.valueOf(id)});
    }

    public void deleteVideoPart(long id) {
        mDatabase.delete(
                VideoPart.TABLE_NAME,
                VideoPart.ID + "=?",
                new String[]{String.valueOf(id)}
        );
    }

    public void update(Video video) {
        video.setLastUseTime(System.currentTimeMillis());
        ContentValues values = Video.bean2ContentValues(video);
        // The id is added to the values explicitly. The row is still matched by the same id in the
        // WHERE clause, so its key does not change.
        values.put(Video.ID, video.getId());
        mDatabase.update(
                Video.TABLE_NAME,
                values,
                Video.ID + "=?",
                new String[]{String.valueOf(video.getId())}
        );
    }

    public void update(VideoPart part) {
        part.setLastUseTime(System.currentTimeMillis());
        ContentValues values = VideoPart.bean2ContentValues(part);
        // VideoPart.bean2ContentValues leaves out the id, so it is added here. It equals the id in
        // the WHERE clause, so the row keeps its key.
        values.put(VideoPart.ID, part.getId());
        mDatabase.update(
                VideoPart.TABLE_NAME,
                values,
                VideoPart.ID + "=?",
                new String[]{String.valueOf(part.getId())}
        );
    }

    private static class SQLiteOpenHelperInner extends SQLiteOpenHelper {
        public static final String DB_NAME = "VideoCache.db";
        public static final int VERSION = 1;

        public SQLiteOpenHelperInner() {
            // Reading the config here ties database creation to VideoDataSource having been given
            // a config first.
            super(VideoDataSource.getInstance().getConfig().context, DB_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The size column is text.
            db.execSQL(Video.CREATE_TABLE_SQL);
            db.execSQL(VideoPart.CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A schema upgrade discards every cached record instead of migrating it. This runs
            // only when VERSION is raised above the version stored in the database file.
            db.execSQL("DROP TABLE " + Video.TABLE_NAME);
            db.execSQL("DROP TABLE " + VideoPart.TABLE_NAME);

            db.execSQL(Video.CREATE_TABLE_SQL);
            db.execSQL(VideoPart.CREATE_TABLE_SQL);
        }

    }

}
