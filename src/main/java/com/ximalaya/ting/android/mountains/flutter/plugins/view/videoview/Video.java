/*
 * Row model for the video table, which records each cached download: its URL, the cache
 * subdirectory that holds its files, its expected total size, and its create and last-use times.
 * The column name constants have to match the names written out in CREATE_TABLE_SQL, because
 * bean2ContentValues and both cursor mappers use the constants while the table is created from the
 * literal statement.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class Video {

    public static final String TABLE_NAME = "video";
    public static final String ID = "id";
    public static final String URL = "url";
    public static final String CACHE_DIR = "cache_dir";
    public static final String SIZE = "size";
    public static final String CREATE_TIME = "create_time";
    public static final String LAST_USE_TIME = "last_use_time";

    public static final String CREATE_TABLE_SQL = "create table if not exists video (id integer primary key autoincrement, url text, cache_dir text, size text, create_time integer, last_use_time integer);";
    private long id;
    private String url;
    private String cacheDir;
    /**
     * Expected total bytes; M3u8Manager treats a download as complete only when its cached files
     * add up to this value.
     */
    private long size;
    private long createTime;
    private long lastUseTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getLastUseTime() {
        return lastUseTime;
    }

    public void setLastUseTime(long lastUseTime) {
        this.lastUseTime = lastUseTime;
    }

    /**
     * The id is left out, so an insert lets the autoincrement key assign it.
     */
    public static ContentValues bean2ContentValues(Video video) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(URL, video.getUrl());
        contentValues.put(CACHE_DIR, video.getCacheDir());
        contentValues.put(SIZE, video.getSize());
        contentValues.put(CREATE_TIME, video.getCreateTime());
        contentValues.put(LAST_USE_TIME, video.getLastUseTime());
        return contentValues;
    }

    /**
     * Returns null for a null cursor and an empty list for a cursor with no rows. Otherwise it
     * maps every row from the cursor's current position onward, and it always closes the cursor.
     */
    public static List<Video> cursor2Beans(Cursor c) {
        if (c == null) return null;
        List<Video> list = new ArrayList<>();
        while (c.moveToNext()) {
            Video video = new Video();
            video.setId(c.getLong(c.getColumnIndex(ID)));
            video.setUrl(c.getString(c.getColumnIndex(URL)));
            video.setCacheDir(c.getString(c.getColumnIndex(CACHE_DIR)));
            video.setSize(c.getLong(c.getColumnIndex(SIZE)));
            video.setCreateTime(c.getLong(c.getColumnIndex(CREATE_TIME)));
            video.setLastUseTime(c.getLong(c.getColumnIndex(LAST_USE_TIME)));
            list.add(video);
        }
        c.close();
        return list;
    }

    /**
     * Maps only the first row and returns null when there is none; a non-null cursor is closed
     * either way.
     */
    public static Video cursor2Bean(Cursor c) {
        Video video = null;
        if (c != null && c.moveToFirst()) {
            video = new Video();
            video.setId(c.getLong(c.getColumnIndex(ID)));
            video.setUrl(c.getString(c.getColumnIndex(URL)));
            video.setCacheDir(c.getString(c.getColumnIndex(CACHE_DIR)));
            video.setSize(c.getLong(c.getColumnIndex(SIZE)));
            video.setCreateTime(c.getLong(c.getColumnIndex(CREATE_TIME)));
            video.setLastUseTime(c.getLong(c.getColumnIndex(LAST_USE_TIME)));
        }
        if (c != null) c.close();
        return video;
    }
}
