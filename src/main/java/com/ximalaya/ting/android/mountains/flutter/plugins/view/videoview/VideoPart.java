/*
 * Describes one cached byte range of a video as a row of the video_part table, spanning [start,
 * end) of the video whose id is stored in video_id. Column-name constants and CREATE_TABLE_SQL
 * define the schema. cursor2Beans maps query rows to beans, and bean2ContentValues maps a bean
 * back to column values without the id, which SQLite assigns through autoincrement. The stored
 * cache name is always derived from the row id, not from the cacheName field.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class VideoPart {

    public static final String TABLE_NAME = "video_part";
    public static final String ID = "id";
    public static final String VIDEO_ID = "video_id";
    public static final String START = "start";
    public static final String END = "end";
    public static final String CACHE_NAME = "cache_name";
    public static final String CREATE_TIME = "create_time";
    public static final String LAST_USE_TIME = "last_use_time";

    /**
     * "if not exists" makes running this statement against an existing table a no-op.
     */
    public static final String CREATE_TABLE_SQL = new StringBuilder()
            .append("create table if not exists ").append(TABLE_NAME).append(" (")
            .append(ID).append(" integer primary key autoincrement, ")
            .append(VIDEO_ID).append(" integer, ")
            .append(START).append(" integer, ")
            .append(END).append(" integer, ")
            .append(CACHE_NAME).append(" text, ")
            .append(CREATE_TIME).append(" integer, ")
            .append(LAST_USE_TIME).append(" integer")
            .append(");")
            .toString();


    private long id;
    private long videoId;
    private long start;
    private long end;
    private String cacheName;
    private long createTime;
    private long lastUseTime;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getVideoId() {
        return videoId;
    }

    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * The cacheName field is ignored, and the name always follows the row id: a part with id 42 is
     * named "42", and one not yet inserted (id 0) is named "0".
     */
    public String getCacheName() {
        return String.valueOf(id);
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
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
     * A null cursor gives null rather than an empty list. Every column name must be in the cursor,
     * as it is for the full-column queries in VideoDbHelper. The cursor is closed after all rows
     * are read.
     */
    public static List<VideoPart> cursor2Beans(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<VideoPart> beans = new ArrayList<>();
        while (cursor.moveToNext()) {
            VideoPart bean = new VideoPart();
            bean.setId(cursor.getLong(cursor.getColumnIndex(ID)));
            bean.setVideoId(cursor.getLong(cursor.getColumnIndex(VIDEO_ID)));
            bean.setStart(cursor.getLong(cursor.getColumnIndex(START)));
            bean.setEnd(cursor.getLong(cursor.getColumnIndex(END)));
            bean.setCacheName(cursor.getString(cursor.getColumnIndex(CACHE_NAME)));
            bean.setCreateTime(cursor.getLong(cursor.getColumnIndex(CREATE_TIME)));
            bean.setLastUseTime(cursor.getLong(cursor.getColumnIndex(LAST_USE_TIME)));
            beans.add(bean);
        }

        cursor.close();
        return beans;
    }

    public static ContentValues bean2ContentValues(VideoPart bean) {
        ContentValues values = new ContentValues();
        values.put(VIDEO_ID, bean.getVideoId());
        values.put(START, bean.getStart());
        values.put(END, bean.getEnd());
        // The stored cache_name is whatever getCacheName returns at this moment, that is, the
        // bean's current id as text.
        values.put(CACHE_NAME, bean.getCacheName());
        values.put(CREATE_TIME, bean.getCreateTime());
        values.put(LAST_USE_TIME, bean.getLastUseTime());
        return values;
    }

    /**
     * The range is half-open: with start 0 and end 100, positions 0 through 99 match and 100 does
     * not. When start ≥ end, no position matches.
     */
    public boolean contains(long position) {
        return start <= position && position < end;
    }
}
