/*
 * Gives callers one DownloadRecordDao bound to a private copy of the master's config. Each session
 * therefore has its own identity scope, which clear() empties.
 */
package com.ximalaya.android.platform.download.dao;

import com.ximalaya.android.platform.download.bean.DownloadRecord;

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

    private final DaoConfig downloadRecordDaoConfig;

    private final DownloadRecordDao downloadRecordDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The clone keeps this session's identity scope apart from the master's config and from
        // other sessions that were created from the same map.
        downloadRecordDaoConfig = daoConfigMap.get(DownloadRecordDao.class).clone();
        downloadRecordDaoConfig.initIdentityScope(type);

        downloadRecordDao = new DownloadRecordDao(downloadRecordDaoConfig, this);

        registerDao(DownloadRecord.class, downloadRecordDao);
    }

    /**
     * Drops only the cached DownloadRecord instances. Rows in the database are untouched, and
     * later loads read them again.
     */
    public void clear() {
        downloadRecordDaoConfig.clearIdentityScope();
    }

    public DownloadRecordDao getDownloadRecordDao() {
        return downloadRecordDao;
    }

}
