/*
 * Maps DownloadRecord to the DOWNLOAD_RECORD table for greenDAO. createTable and dropTable issue
 * the DDL. Both bindValues overloads write fields to statement slots 1..11, and the two readEntity
 * methods read cursor columns at offset + 0..10 in the same order. After an insert,
 * updateKeyAfterInsert puts the row id back on the entity. Properties, the DDL column list, the
 * bind indexes and the cursor offsets must all change together.
 */
package com.ximalaya.android.platform.download.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ximalaya.android.platform.download.bean.DownloadRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DOWNLOAD_RECORD".
*/
public class DownloadRecordDao extends AbstractDao<DownloadRecord, Long> {

    public static final String TABLENAME = "DOWNLOAD_RECORD";

    /**
     * Properties of entity DownloadRecord. Ordinals match the bind indexes (ordinal + 1) and the
     * cursor offsets below.
     */
    public static class Properties {
        /**
         * Marked as the primary key, with the primitive type long, so every entity always has a
         * key value and cannot be without one.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property ContentId = new Property(1, long.class, "contentId", false, "CONTENT_ID");
        public final static Property GroupId = new Property(2, long.class, "groupId", false, "GROUP_ID");
        public final static Property MediaType = new Property(3, String.class, "mediaType", false, "MEDIA_TYPE");
        public final static Property DownloadUrl = new Property(4, String.class, "downloadUrl", false, "DOWNLOAD_URL");
        public final static Property FilePath = new Property(5, String.class, "filePath", false, "FILE_PATH");
        public final static Property Status = new Property(6, int.class, "status", false, "STATUS");
        public final static Property DownloadProgress = new Property(7, int.class, "downloadProgress", false, "DOWNLOAD_PROGRESS");
        public final static Property TotalSize = new Property(8, long.class, "totalSize", false, "TOTAL_SIZE");
        public final static Property BeginTime = new Property(9, long.class, "beginTime", false, "BEGIN_TIME");
        public final static Property FinishTime = new Property(10, long.class, "finishTime", false, "FINISH_TIME");
    }


    public DownloadRecordDao(DaoConfig config) {
        super(config);
    }

    public DownloadRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS and is a no-op
        // when the table already exists. With false, it fails in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOAD_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"CONTENT_ID\" INTEGER NOT NULL ," + // 1: contentId
                "\"GROUP_ID\" INTEGER NOT NULL ," + // 2: groupId
                "\"MEDIA_TYPE\" TEXT," + // 3: mediaType
                "\"DOWNLOAD_URL\" TEXT," + // 4: downloadUrl
                "\"FILE_PATH\" TEXT," + // 5: filePath
                "\"STATUS\" INTEGER NOT NULL ," + // 6: status
                "\"DOWNLOAD_PROGRESS\" INTEGER NOT NULL ," + // 7: downloadProgress
                "\"TOTAL_SIZE\" INTEGER NOT NULL ," + // 8: totalSize
                "\"BEGIN_TIME\" INTEGER NOT NULL ," + // 9: beginTime
                "\"FINISH_TIME\" INTEGER NOT NULL );"); // 10: finishTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOAD_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DownloadRecord entity) {
        // This is required because the three nullable strings are skipped when they are null. Once
        // bindings are cleared, a skipped slot is NULL, whereas a reused statement would otherwise
        // keep the previous entity's value there.
        stmt.clearBindings();
        // The id is always bound, even on insert. The row therefore gets this exact key rather
        // than a row id chosen by SQLite.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getContentId());
        stmt.bindLong(3, entity.getGroupId());
        String mediaType = entity.getMediaType();
        // A null string is left unbound, which stores NULL. The TEXT columns are the only ones
        // without NOT NULL.
        if (mediaType != null) {
            stmt.bindString(4, mediaType);
        }
        String downloadUrl = entity.getDownloadUrl();
        if (downloadUrl != null) {
            stmt.bindString(5, downloadUrl);
        }
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(6, filePath);
        }
        stmt.bindLong(7, entity.getStatus());
        stmt.bindLong(8, entity.getDownloadProgress());
        stmt.bindLong(9, entity.getTotalSize());
        stmt.bindLong(10, entity.getBeginTime());
        stmt.bindLong(11, entity.getFinishTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadRecord entity) {
        // Binds the same way as the DatabaseStatement overload. Change both together.
        stmt.clearBindings();
        // Binds at the same indexes as the DatabaseStatement overload above. For example, status
        // goes to index 7 because it has ordinal 6.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getContentId());
        stmt.bindLong(3, entity.getGroupId());
        String mediaType = entity.getMediaType();
        if (mediaType != null) {
            stmt.bindString(4, mediaType);
        }
        String downloadUrl = entity.getDownloadUrl();
        if (downloadUrl != null) {
            stmt.bindString(5, downloadUrl);
        }
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(6, filePath);
        }
        stmt.bindLong(7, entity.getStatus());
        stmt.bindLong(8, entity.getDownloadProgress());
        stmt.bindLong(9, entity.getTotalSize());
        stmt.bindLong(10, entity.getBeginTime());
        stmt.bindLong(11, entity.getFinishTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 of the entity's block. The offset lets a query place the entity's
        // columns after other columns.
        return cursor.getLong(offset + 0);
    }

    @Override
    public DownloadRecord readEntity(Cursor cursor, int offset) {
        // The string columns are checked with isNull so that they come back as null rather than
        // through getString. The numeric columns are NOT NULL and are read directly.
        DownloadRecord entity = new DownloadRecord( //
            cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // contentId
            cursor.getLong(offset + 2), // groupId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mediaType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // downloadUrl
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // filePath
            cursor.getInt(offset + 6), // status
            cursor.getInt(offset + 7), // downloadProgress
            cursor.getLong(offset + 8), // totalSize
            cursor.getLong(offset + 9), // beginTime
            cursor.getLong(offset + 10) // finishTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DownloadRecord entity, int offset) {
        // Overwrites every field of an existing instance in place, with the same offsets as the
        // constructor path. This lets a cached entity be refreshed without creating a new object.
        entity.setId(cursor.getLong(offset + 0));
        entity.setContentId(cursor.getLong(offset + 1));
        entity.setGroupId(cursor.getLong(offset + 2));
        entity.setMediaType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDownloadUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFilePath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStatus(cursor.getInt(offset + 6));
        entity.setDownloadProgress(cursor.getInt(offset + 7));
        entity.setTotalSize(cursor.getLong(offset + 8));
        entity.setBeginTime(cursor.getLong(offset + 9));
        entity.setFinishTime(cursor.getLong(offset + 10));
     }

    @Override
    protected final Long updateKeyAfterInsert(DownloadRecord entity, long rowId) {
        // Because id is an INTEGER PRIMARY KEY that is bound on insert, rowId equals the id that
        // was already set, so this call leaves the entity unchanged.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DownloadRecord entity) {
        // A null entity has no key, so null is returned. Any non-null entity yields its primitive
        // id, which may be 0.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DownloadRecord entity) {
        // Any call throws UnsupportedOperationException. With a primitive long key, every entity
        // counts as having a key, so callers must not rely on this method.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run updates and refreshes on this entity, not only inserts
        // and deletes.
        return true;
    }

}
