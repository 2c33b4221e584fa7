/*
 * Every database call runs under the instance lock, so exec's daemon-thread reads and callers'
 * writes do not interleave. get, getTime and exec all read through execSync. Subclasses may change
 * the row key by overriding key and the returned value by overriding getResult. close nulls the
 * database, after which each method acts as if none was given.
 */
package com.ximalaya.ting.android.cache.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.ximalaya.ting.android.cache.ICacheResponse;
import com.ximalaya.ting.android.cache.ICacheService;
import com.ximalaya.ting.android.data.IHandler;
import com.ximalaya.ting.android.data.IRequest;
import com.ximalaya.ting.android.data.http.IHttpRequest;
import com.ximalaya.ting.android.utils.Daemon;

import java.nio.charset.StandardCharsets;

/**
 * Byte blobs in one SQLite table (key, time, data), keyed by the request's cache URL, else its
 * URL. Without a database every read misses and every write fails. exec reads on the daemon
 * thread and reports a hit through onFinish, a miss through onFailed.
 */
public class BlobCacheService implements ICacheService {
    private SQLiteDatabase db;
    private final String table;

    /**
     * CREATE TABLE IF NOT EXISTS keeps the rows of an existing table, and k as primary key allows
     * one row per key.
     */
    public BlobCacheService(SQLiteDatabase db, String table) {
        this.db = db;
        this.table = table;
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (k TEXT PRIMARY KEY, t INTEGER, v BLOB)");
        }
    }

    /**
     * Requests that share a cache URL read and write the same row, whatever their own URLs are.
     */
    protected String key(IRequest request) {
        if (request instanceof IHttpRequest && ((IHttpRequest) request).cacheUrl() != null) {
            return ((IHttpRequest) request).cacheUrl();
        }
        return request.url();
    }

    /**
     * Turns stored bytes into the value get() returns; here the bytes themselves.
     */
    protected Object getResult(byte[] data, Class<?> clazz) {
        return data;
    }

    @Override
    public void exec(final IRequest request, final IHandler<IRequest, ICacheResponse> handler) {
        // A new Handler on the daemon looper is made per call, so onStart, the read and the result
        // callback all run on that thread.
        new Handler(Daemon.looper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onStart(request);
                ICacheResponse response = execSync(request);
                // A hit means the stored bytes are non-null; a miss still carries a response, with
                // time 0.
                if (response.result() != null) {
                    handler.onFinish(request, response);
                } else {
                    handler.onFailed(request, response);
                }
            }
        });
    }

    @Override
    public synchronized ICacheResponse execSync(IRequest request) {
        if (db != null) {
            // The cursor closes on every path. Since k is the primary key, at most one row
            // matches, and columns t then v are indexes 0 and 1.
            try (Cursor c = db.query(table, new String[]{"t", "v"}, "k = ?", new String[]{key(request)}, null, null, null)) {
                if (c.moveToFirst()) {
                    return new BlobCacheResponse(c.getLong(0), c.getBlob(1), null);
                }
            }
        }
        return new BlobCacheResponse(0, null, null);
    }

    @Override
    public void abort(IRequest request, IHandler<IRequest, ICacheResponse> handler, boolean await) {
    }

    @Override
    public Object get(IRequest request) {
        byte[] data = (byte[]) execSync(request).result();
        // getResult receives no class here, only the bytes.
        return data == null ? null : getResult(data, null);
    }

    @Override
    public long getTime(IRequest request) {
        ICacheResponse response = execSync(request);
        // On a miss this returns -1 rather than the miss response's time of 0.
        return response.result() == null ? -1 : response.time();
    }

    @Override
    public synchronized long size() {
        return db == null ? 0 : DatabaseUtils.queryNumEntries(db, table);
    }

    /**
     * Stores bytes, or a string as its UTF-8 bytes; anything else is refused.
     */
    @Override
    public synchronized boolean put(IRequest request, Object response, long time) {
        // A String is stored as UTF-8 bytes, so "abc" becomes 3 bytes; any other type gives null
        // data, and put returns false.
        byte[] data = response instanceof byte[] ? (byte[]) response
                : response instanceof String ? ((String) response).getBytes(StandardCharsets.UTF_8) : null;
        if (db == null || data == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("k", key(request));
        values.put("t", time);
        values.put("v", data);
        // CONFLICT_REPLACE swaps out an existing row with the same key, so put overwrites both
        // time and data; -1 is the insert failure value.
        return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    @Override
    public synchronized boolean touch(IRequest request, long time) {
        if (db == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("t", time);
        // Only the time changes; the result is false when no row has the key.
        return db.update(table, values, "k = ?", new String[]{key(request)}) > 0;
    }

    @Override
    public synchronized void remove(IRequest request) {
        if (db != null) {
            db.delete(table, "k = ?", new String[]{key(request)});
        }
    }

    @Override
    public synchronized void clear() {
        if (db != null) {
            db.delete(table, null, null);
        }
    }

    /**
     * Keeps the newest count rows and returns how many were removed.
     */
    public synchronized int trimToCount(int count) {
        if (db == null) {
            return 0;
        }
        // The subquery keeps the count newest keys by t, so a count of 0 deletes every row.
        return db.delete(table, "k NOT IN (SELECT k FROM " + table + " ORDER BY t DESC LIMIT ?)",
                new String[]{String.valueOf(count)});
    }

    @Override
    public synchronized void close() {
        if (db != null) {
            db.close();
            // Nulling the field makes later calls behave as without a database and makes a second
            // close do nothing.
            db = null;
        }
    }
}
