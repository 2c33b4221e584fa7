/*
 * Stores installed components in a SQLite table through CompDBHelp, with an in-memory cache from
 * CacheCompRepo checked before each single or full read. Reads fill the cache from query results.
 * Deletes clear cache entries only after rows were actually removed, and saves cache the component
 * inside the write transaction. The throwing get and save methods have Safe twins that turn any
 * exception into null or false, and CompManager mostly calls those. setComps is not supported.
 */
package com.ximalaya.ting.android.hybridview.compmanager.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ximalaya.ting.android.hybridview.component.Component;

import java.util.ArrayList;
import java.util.List;

public class LocalCompRepo extends CacheCompRepo
{
    /**
     * Used both as the database name given to the helper and as the table name in every SQL
     * statement.
     */
    private String compsDBName = "comps";
    private CompDBHelp dbOpenHelper;

    public LocalCompRepo(Context context)
    {
        dbOpenHelper = new CompDBHelp(compsDBName, context, 2);
    }

    @Override
    public Component getComp(String id) throws CompConvertException
    {
        // A cached component is returned without opening the database.
        Component comp = getCache(id);
        if (comp != null)
        {
            return comp;
        }
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM " + compsDBName +" WHERE id=?", new String[] {id});
            cursor.moveToFirst();
            // Converts the first row; any failure is wrapped in CompConvertException, and the
            // cursor is still closed in finally.
            comp = dbOpenHelper.convert(cursor);
            cache(comp);
            return comp;
        }
        catch (Exception e)
        {
            throw new CompConvertException(e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    @Override
    public Component getCompSafe(String id)
    {
        try
        {
            return this.getComp(id);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public List<Component> getAllComps() throws CompConvertException
    {
        List<Component> comps = getAllCache();
        // A non-empty cache is returned as is, without reading the table.
        if (comps != null && !comps.isEmpty())
        {
            return comps;
        }
        List<Component> list = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM " + compsDBName, null);
            cursor.moveToFirst();
            do
            {
                Component comp = dbOpenHelper.convert(cursor);
                // Rows the helper cannot convert to a component are skipped rather than failing
                // the whole list.
                if (comp != null)
                {
                    list.add(comp);
                }
            }
            while (cursor.moveToNext());
            cache(list);
            return list;
        }
        catch (Exception e)
        {
            throw new CompConvertException(e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    @Override
    public boolean removeAllComps()
    {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // delete returns the number of removed rows; the cache is cleared only when at least one
        // row went away.
        boolean removed = db.delete(compsDBName, null, null) > 0;// 删除所有数据
        if (removed)
        {
            removeAllCache();
        }
        return removed;
    }

    @Override
    public boolean removeComp(String id)
    {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        boolean removed = db.delete(compsDBName, "id=?", new String[] { id }) > 0;
        if (removed)
        {
            removeCache(id);
        }
        return removed;
    }

    @Override
    public List<Component> getAllCompsSafe()
    {
        try
        {
            return getAllComps();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Synchronized, as is updateUsedTime, so writes through this instance do not interleave.
     */
    @Override
    public synchronized boolean saveComp(Component comp) throws CompPersistenceException
    {
        // Null input, or a component that maps to no column values, returns false without touching
        // the database.
        boolean ret = false;
        if (comp == null)
        {
            return ret;
        }
        ContentValues values = dbOpenHelper.getContentValues(comp);
        if (values == null || values.size() == 0)
        {
            return ret;
        }

        long rowId = 0L;
        SQLiteDatabase db = null;
        try
        {
            db = dbOpenHelper.getWritableDatabase();
            db.beginTransaction();
            // replaceOrThrow inserts the row or replaces one that conflicts on a unique key, and
            // throws on SQL errors; a -1 result also ends in CompPersistenceException.
            rowId = db.replaceOrThrow(compsDBName, null, values);
            // 第一次插入成功的时候，记录第一次打开时间
            if (!dbOpenHelper.isRecordExist(db, comp))
            {
                dbOpenHelper.updateOpenTime(db, comp);
            }

            if (rowId == -1L)
            {
                throw new CompPersistenceException();
            }

            cache(comp);
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            throw new CompPersistenceException(e);
        }
        finally
        {
            try
            {
                if (db != null)
                {
                    // endTransaction commits if setTransactionSuccessful was reached and rolls
                    // back otherwise; its own errors are also wrapped.
                    db.endTransaction();
                }
            }
            catch (Throwable e)
            {
                throw new CompPersistenceException(e);
            }
        }
        // Reaching here means the row was written; every failure path throws instead of returning
        // false.
        return true;
    }

    @Override
    public boolean saveCompSafe(Component comp)
    {
        try
        {
            return saveComp(comp);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public synchronized void updateUsedTime(Component comp)
    {
        if (comp != null)
        {
            try
            {
                SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
                // Failures are only printed, so callers never learn whether the time was stored.
                dbOpenHelper.updateOpenTime(db, comp);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean setComps(List<Component> comps)
    {
        // Bulk replacement is not supported for installed components, so this always returns
        // false.
        return false;
    }
}
