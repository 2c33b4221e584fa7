/*
 * Maps CachePersistentHttpBean rows to and from SQLite through greenDAO's AbstractDao, with the
 * same column layout as the five-minute cache DAO. createTable and dropTable manage the schema,
 * the bindValues overloads copy the four fields into statement parameters 1 to 4, and readKey and
 * readEntity rebuild a key or entity from a cursor row at a given column offset. The string K
 * serves as key throughout: primary key column, value returned after insert, and sole test in
 * hasKey. DaoMaster invokes the static table methods and DaoSession constructs the instance from
 * its cloned DaoConfig.
 */
package com.ximalaya.ting.android.clean.local.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ximalaya.ting.android.clean.local.dao.CachePersistentHttpBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CACHE_PERSISTENT_HTTP_BEAN".
*/
public class CachePersistentHttpBeanDao extends AbstractDao<CachePersistentHttpBean, String> {

    public static final String TABLENAME = "CACHE_PERSISTENT_HTTP_BEAN";

    /**
     * Properties of entity CachePersistentHttpBean.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 3 line up with the createTable column order and with cursor offsets
         * offset+0 to offset+3; K alone is flagged as primary key, so any reorder must touch all
         * three places.
         */
        public final static Property K = new Property(0, String.class, "K", true, "K");
        public final static Property T = new Property(1, long.class, "T", false, "T");
        public final static Property V = new Property(2, byte[].class, "V", false, "V");
        public final static Property P = new Property(3, String.class, "P", false, "P");
    }


    public CachePersistentHttpBeanDao(DaoConfig config) {
        super(config);
    }

    public CachePersistentHttpBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS turns creation on an already present table into a no-op rather than an SQL
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // K and T are NOT NULL while V and P accept NULL, matching the null handling in bindValues
        // and readEntity.
        db.execSQL("CREATE TABLE " + constraint + "\"CACHE_PERSISTENT_HTTP_BEAN\" (" + //
                "\"K\" TEXT PRIMARY KEY NOT NULL ," + // 0: K
                "\"T\" INTEGER NOT NULL ," + // 1: T
                "\"V\" BLOB," + // 2: V
                "\"P\" TEXT);"); // 3: P
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CACHE_PERSISTENT_HTTP_BEAN\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CachePersistentHttpBean entity) {
        // Statements are reused and null fields are skipped, so clearing first makes a skipped
        // slot bind as NULL instead of keeping the previous entity's value, e.g. an old V blob.
        stmt.clearBindings();
 
        String key = entity.getK();
        // An unbound key stays NULL, which the NOT NULL primary key refuses on insert.
        if (key != null) {
            stmt.bindString(1, key);
        }
        // T is primitive, so it is always bound and never NULL.
        stmt.bindLong(2, entity.getT());
 
        byte[] data = entity.getV();
        if (data != null) {
            stmt.bindBlob(3, data);
        }
 
        String extra = entity.getP();
        if (extra != null) {
            stmt.bindString(4, extra);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CachePersistentHttpBean entity) {
        // Android SQLiteStatement variant; must bind exactly as the DatabaseStatement overload
        // does.
        stmt.clearBindings();
 
        String key = entity.getK();
        if (key != null) {
            stmt.bindString(1, key);
        }
        stmt.bindLong(2, entity.getT());
 
        byte[] data = entity.getV();
        if (data != null) {
            stmt.bindBlob(3, data);
        }
 
        String extra = entity.getP();
        if (extra != null) {
            stmt.bindString(4, extra);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset marks where this entity's columns begin in the cursor; at offset 2, K is read
        // from column 2 and P from column 5.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CachePersistentHttpBean readEntity(Cursor cursor, int offset) {
        CachePersistentHttpBean entity = new CachePersistentHttpBean( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // K
            cursor.getLong(offset + 1), // T
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // V
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // P
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CachePersistentHttpBean entity, int offset) {
        // Refills all fields in place, nulling K, V or P when their columns are NULL.
        entity.setK(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setT(cursor.getLong(offset + 1));
        entity.setV(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setP(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(CachePersistentHttpBean entity, long rowId) {
        // The SQLite rowId is not used; identity comes from the string K.
        return entity.getK();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(CachePersistentHttpBean entity) {
        // A null entity yields null here, whereas hasKey dereferences its argument and throws
        // NullPointerException on null.
        if(entity != null) {
            return entity.getK();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(CachePersistentHttpBean entity) {
        return entity.getK() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // true allows greenDAO to update stored rows by their K key.
        return true;
    }
    
}
