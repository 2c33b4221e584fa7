/*
 * Builds one DAO per cache table for a single session. Each DaoConfig from the master's map is
 * cloned, given its own identity scope of the requested type, and used to construct the DAO, which
 * is then registered under its entity class. Because configs are cloned, sessions opened from one
 * DaoMaster do not share identity scopes, and clear empties both scopes for this session only.
 */
package com.ximalaya.ting.android.clean.local.gen;

import com.ximalaya.ting.android.clean.local.dao.CacheFiveMinutesHttpBean;
import com.ximalaya.ting.android.clean.local.dao.CachePersistentHttpBean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Session holding the DAOs of this schema.
 * 
 * @see AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig cachePersistentHttpBeanDaoConfig;
    private final DaoConfig cacheFiveMinutesHttpBeanDaoConfig;

    private final CachePersistentHttpBeanDao cachePersistentHttpBeanDao;
    private final CacheFiveMinutesHttpBeanDao cacheFiveMinutesHttpBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // get returns null when the DAO class was not registered in DaoMaster, and clone would
        // then throw NullPointerException.
        cachePersistentHttpBeanDaoConfig = daoConfigMap.get(CachePersistentHttpBeanDao.class).clone();
        cachePersistentHttpBeanDaoConfig.initIdentityScope(type);

        cacheFiveMinutesHttpBeanDaoConfig = daoConfigMap.get(CacheFiveMinutesHttpBeanDao.class).clone();
        cacheFiveMinutesHttpBeanDaoConfig.initIdentityScope(type);

        cachePersistentHttpBeanDao = new CachePersistentHttpBeanDao(cachePersistentHttpBeanDaoConfig, this);
        cacheFiveMinutesHttpBeanDao = new CacheFiveMinutesHttpBeanDao(cacheFiveMinutesHttpBeanDaoConfig, this);

        // Maps each entity class to its DAO so generic session calls such as insert(entity) find
        // the right table.
        registerDao(CachePersistentHttpBean.class, cachePersistentHttpBeanDao);
        registerDao(CacheFiveMinutesHttpBean.class, cacheFiveMinutesHttpBeanDao);
    }
    
    /**
     * Drops cached entity instances so later loads re-read from the database; no rows are deleted.
     */
    public void clear() {
        cachePersistentHttpBeanDaoConfig.clearIdentityScope();
        cacheFiveMinutesHttpBeanDaoConfig.clearIdentityScope();
    }

    public CachePersistentHttpBeanDao getCachePersistentHttpBeanDao() {
        return cachePersistentHttpBeanDao;
    }

    public CacheFiveMinutesHttpBeanDao getCacheFiveMinutesHttpBeanDao() {
        return cacheFiveMinutesHttpBeanDao;
    }

}
