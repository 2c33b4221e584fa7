/*
 * Stores raw HTTP response bodies in a local SQLite database through greenDAO DAOs, using two
 * tables: a persistent one, and a five-minute one whose entries are dropped on read once older
 * than Injection.CACHE_NORMAL_EXPIRE_TIME. Async writes and async reads are posted as messages to
 * one HandlerThread, so they run one at a time in posting order; the sync methods run on the
 * caller's thread instead. A read wraps the stored bytes in an okhttp3 Response with code 200 and
 * either passes it to an okhttp3 Callback or returns it. The POST string and form variants all
 * delegate to the same read and write paths.
 */
package com.ximalaya.ting.android.clean.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.util.Preconditions;

import com.ximalaya.ting.android.clean.data.IDataSource;
import com.ximalaya.ting.android.clean.local.dao.CacheFiveMinutesHttpBean;
import com.ximalaya.ting.android.clean.local.dao.CachePersistentHttpBean;
import com.ximalaya.ting.android.clean.local.gen.CacheFiveMinutesHttpBeanDao;
import com.ximalaya.ting.android.clean.local.gen.CachePersistentHttpBeanDao;
import com.ximalaya.ting.android.clean.local.gen.DaoMaster;
import com.ximalaya.ting.android.clean.local.gen.DaoSession;
import com.ximalaya.ting.android.storage.IStorageService;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Callback;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CacheRepository implements IDataSource {

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile CacheRepository instance;

    private Lock mLock = new ReentrantLock();

    private Context mContext;

    /**
     * Created lazily on first DAO access, so the database is not opened in the constructor.
     */
    private RealCacheRepository mRealPersistentRepository;

    /**
     * Message codes for CacheHandler: SET and GET address the persistent table, SET_5 and GET_5
     * the five-minute table.
     */
    public static final int SET_CACHE = 10;
    public static final int GET_CACHE = 11;

    public static final int SET_5_CACHE = 12;
    public static final int GET_5_CACHE = 13;

    /**
     * Bound to the cache-repository thread's Looper, so every message it receives is handled
     * serially on that thread.
     */
    private Handler mHandler;

    /**
     * Keeps only the application context, so holding the singleton does not pin an Activity; a
     * null context fails the precondition check.
     */
    private CacheRepository(Context context) {
        Preconditions.checkNotNull(context, "init localRepository should not be null");
        mContext = context.getApplicationContext();

        HandlerThread handlerThread = new HandlerThread("cache-repository");
        handlerThread.start();
        mHandler = new CacheHandler(handlerThread.getLooper());
    }

    /**
     * The context from the first call builds the instance; contexts passed in later calls are
     * ignored.
     */
    public static CacheRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (CacheRepository.class) {
                if (instance == null)
                    instance = new CacheRepository(context);
            }
        }

        return instance;
    }

    /**
     * Synchronized because both the handler thread and callers of the sync methods reach the DAOs;
     * this ensures only one RealCacheRepository, and one open database named PersistentCache, is
     * created.
     */
    private synchronized RealCacheRepository getRealRepository() {
        if (mRealPersistentRepository == null) {
            mRealPersistentRepository = new RealCacheRepository(mContext, "PersistentCache");
        }

        return mRealPersistentRepository;
    }

    /**
     * Both DAOs come from the same session, so the persistent and five-minute tables live in one
     * database.
     */
    private CachePersistentHttpBeanDao persistentCacheDao() {
        return (CachePersistentHttpBeanDao) getRealRepository().getDaoByClass(CachePersistentHttpBean.class);
    }

    private CacheFiveMinutesHttpBeanDao fiveMinutesCacheDao() {
        return (CacheFiveMinutesHttpBeanDao) getRealRepository().getDaoByClass(CacheFiveMinutesHttpBean.class);
    }

    /**
     * Queues a persistent-table read; the callback later runs on the cache-repository thread, not
     * on the caller's.
     */
    public void getCacheTask(String cacheTarget, long currentTime, Callback callback) {
        Message message = mHandler.obtainMessage();
        message.what = GET_CACHE;
        message.obj = new GetCacheMessage(cacheTarget, currentTime, callback);
        mHandler.sendMessage(message);
    }

    /**
     * Runs on the handler thread. A null callback drops the request silently. An empty key or a
     * missing row reports onFailure with a null Call. Persistent entries get no age check on read.
     */
    private void handleCacheAsyncTask(String cacheTarget, long currentTime, Callback callback) {
        if (callback == null)
            return;

        if (TextUtils.isEmpty(cacheTarget)) {
            callback.onFailure(null, new IOException("没有缓存"));
            return;
        }

        CachePersistentHttpBean cache = persistentCacheDao().load(cacheTarget);

        if (cache == null) {
            callback.onFailure(null, new IOException("没有缓存"));
            return;
        }

        Response.Builder builder = new Response.Builder();
        builder.body(ResponseBody.create(null, cache.getV()));
        builder.request(new Request.Builder().url("http://local").build());
        builder.protocol(Protocol.HTTP_1_1);
        builder.code(200);
        builder.message("local");

        // An IOException thrown by the callback's onResponse is printed and swallowed, and
        // onFailure is not called afterwards.
        try {
            callback.onResponse(null, builder.build());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a read in the same way as getCacheTask, but for the five-minute table.
     */
    public void get5CacheTask(String cacheTarget, long currentTime, Callback callback) {
        Message message = mHandler.obtainMessage();
        message.what = GET_5_CACHE;
        message.obj = new GetCacheMessage(cacheTarget, currentTime, callback);
        mHandler.sendMessage(message);
    }

    /**
     * Unlike the persistent read, this checks the entry's age, so currentTime must use the same
     * millisecond clock as the t value stored by handle5CacheTask.
     */
    private void handle5CacheAsyncTask(String cacheTarget, long currentTime, Callback callback) {
        if (callback == null)
            return;

        if (TextUtils.isEmpty(cacheTarget)) {
            callback.onFailure(null, new IOException("没有缓存"));
            return;
        }
        
        CacheFiveMinutesHttpBean cache = fiveMinutesCacheDao().load(cacheTarget);

        if (cache == null) {
            callback.onFailure(null, new IOException("没有缓存"));
            return;
        }
        
        // 获取缓存时判断缓存是否过期，过期的都是不要的，故直接删除之。
        if (currentTime - cache.getT() > Injection.CACHE_NORMAL_EXPIRE_TIME) {
            // Example: with a stored t of 1,000,000 and a currentTime of 1,300,001, the age is
            // 300,001, which is above 300,000, so the row is deleted and the read fails. At an age
            // of exactly 300,000 the entry is still served.
            fiveMinutesCacheDao().deleteByKey(cacheTarget);
            callback.onFailure(null, new IOException("没有缓存"));
            return;
        }

        Response.Builder builder = new Response.Builder();
        builder.body(ResponseBody.create(null, cache.getV()));
        builder.request(new Request.Builder().url("http://local").build());
        builder.protocol(Protocol.HTTP_1_1);
        builder.code(200);
        builder.message("local");

        try {
            callback.onResponse(null, builder.build());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Persistent read on the caller's thread, bypassing the handler queue, so it is not ordered
     * against queued writes; it returns null for an empty key or a missing row.
     */
    public Response getCacheSyncTask(String cacheTarget, long currentTime) {
        if (TextUtils.isEmpty(cacheTarget)) {
            return null;
        }
        
        CachePersistentHttpBean cache = persistentCacheDao().load(cacheTarget);

        if (cache == null) {
            return null;
        }

        Response.Builder builder = new Response.Builder();
        builder.body(ResponseBody.create(null, cache.getV()));
        builder.request(new Request.Builder().url("http://local").build());
        builder.protocol(Protocol.HTTP_1_1);
        builder.code(200);
        builder.message("local");

        return builder.build();
    }

    /**
     * Five-minute read on the caller's thread. It returns null when the key is empty, absent or
     * expired, and deletes an expired row as a side effect.
     */
    public Response get5CacheSyncTask(String cacheTarget, long currentTime) {
        if (TextUtils.isEmpty(cacheTarget)) {
            return null;
        }

        CacheFiveMinutesHttpBean cache = fiveMinutesCacheDao().load(cacheTarget);

        if (cache == null) {
            return null;
        }

        // 获取缓存时判断缓存是否过期，过期的都是不要的，故直接删除之。
        if (currentTime - cache.getT() > Injection.CACHE_NORMAL_EXPIRE_TIME) {
            fiveMinutesCacheDao().deleteByKey(cacheTarget);
            return null;
        }

        Response.Builder builder = new Response.Builder();
        builder.body(ResponseBody.create(null, cache.getV()));
        builder.request(new Request.Builder().url("http://local").build());
        builder.protocol(Protocol.HTTP_1_1);
        builder.code(200);
        builder.message("local");

        return builder.build();
    }

    /*
     *  获取cache的异步任务 （同步获取 可以：因为handleMsg是串行的）
     */
    public void postStringCacheTask(String cacheTarget, long currentTime, Callback callback) {
        // Delegates to the GET path, so POST string entries share one table and one key space with
        // GET entries.
        getCacheTask(cacheTarget, currentTime, callback);
    }

    public Response postStringCacheSyncTask(String cacheTarget, long currentTime) {
        return getCacheSyncTask(cacheTarget, currentTime);
    }

    public void post5StringCacheTask(String cacheTarget, long currentTime, Callback callback) {
        get5CacheTask(cacheTarget, currentTime, callback);
    }

    public Response post5StringCacheSyncTask(String cacheTarget, long currentTime) {
        return get5CacheSyncTask(cacheTarget, currentTime);
    }

    /**
     * Form posts reuse the GET read paths as well; the remaining variants differ only in which
     * table they use and whether they are sync or async.
     */
    public void postFormCacheTask(String cacheTarget, long currentTime, Callback callback) {
        getCacheTask(cacheTarget, currentTime, callback);
    }

    public void post5FormCacheTask(String cacheTarget, long currentTime, Callback callback) {
        get5CacheTask(cacheTarget, currentTime, callback);
    }

    public Response post5FormSyncCacheTask(String cacheTarget, long currentTime) {
        return get5CacheSyncTask(cacheTarget, currentTime);
    }

    public Response postFormSyncCacheTask(String cacheTarget, long currentTime) {
        return getCacheSyncTask(cacheTarget, currentTime);
    }

    /**
     * Writes one persistent entry with key k, time t, body v and, for a later page, the parent key
     * p taken from getCacheStrategy. The order matters: stale later pages are cleared first, then
     * the table is trimmed, then the item is inserted.
     */
    private void handleCacheTask(String cacheTarget, boolean isMultiPageReq, String cacheStrategy,
                                 long currentTime, byte[] rawData) {
        CachePersistentHttpBean item = new CachePersistentHttpBean();
        item.setK(cacheTarget);
        item.setT(currentTime);
        item.setV(rawData);
        
        // 当为分页请求，且首页请求时，由于后续的分页数据都是在首页请求的基础上来进行扩展，
        // 故这里在写入首页请求的同时 删除原先的分页信息
        if (isMultiPageReq && TextUtils.isEmpty(cacheStrategy)) {
            // A first page of a paged request (paged, with no parent key) deletes every row whose
            // p equals its key, that is, the later pages that were built on the old first page.
            List<CachePersistentHttpBean> paginationRecord = persistentCacheDao().queryBuilder()
                    .where(CachePersistentHttpBeanDao.Properties.P.eq(cacheTarget))
                    .list();
            if (paginationRecord != null && !paginationRecord.isEmpty())
                persistentCacheDao().deleteInTx(paginationRecord);
        }

        // Only later pages get p; first pages and unpaged requests leave it unset, and the query
        // above matches first-page keys against this p column.
        if (!TextUtils.isEmpty(cacheStrategy))
            item.setP(cacheStrategy);

        // 与非分页请求和分页请求共同做，当localRepository的总数超过一定限制时 删除超出的数据
        if (persistentCacheDao().count() > Injection.MAX_REQUEST_HISTORY_RECORD) {
            // Example: with 1,030 rows and a limit of 1,024, over is 6 and the six rows with the
            // smallest t are deleted. The count is taken before the insert, so the table settles
            // at no more than 1,025 rows.
            long over = persistentCacheDao().count() - Injection.MAX_REQUEST_HISTORY_RECORD;
            List<CachePersistentHttpBean> paginationRecord = persistentCacheDao()
                    .queryBuilder()
                    // 按时间戳顺序取数据
                    .orderAsc(CachePersistentHttpBeanDao.Properties.T)
                    .limit((int) over)
                    .build()
                    .list();
            if (paginationRecord != null && !paginationRecord.isEmpty()) {
                persistentCacheDao().deleteInTx(paginationRecord);
            }
        }

        // insertOrReplace keeps keys unique: writing the same URL and params again overwrites the
        // earlier row and its timestamp.
        persistentCacheDao().insertOrReplace(item);
    }

    /**
     * When isSync is true the write runs on the caller's thread; otherwise a SET_CACHE message is
     * queued. A sync write is not ordered against queued writes, so a pending async write for the
     * same key can run later and overwrite it.
     */
    public void cacheGetTask(String cacheTarget, boolean isMultiPageReq, String cacheStrategy,
                             long currentTime, byte[] rawData, boolean isSync) {

        if (isSync) {
            handleCacheTask(cacheTarget, isMultiPageReq, cacheStrategy,
                    currentTime, rawData);
        } else {
            Message message = mHandler.obtainMessage();
            message.what = SET_CACHE;
            message.obj = new CacheMessage(cacheTarget, isMultiPageReq, cacheStrategy,
                    currentTime, rawData);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Five-minute counterpart of cacheGetTask, which queues SET_5_CACHE when the write is async.
     */
    public void cache5GetTask(String cacheTarget, boolean isMultiPageReq, String cacheStrategy,
                             long currentTime, byte[] rawData, boolean isSync) {

        if (isSync) {
            handle5CacheTask(cacheTarget, isMultiPageReq, cacheStrategy,
                    currentTime, rawData);
        } else {
            Message message = mHandler.obtainMessage();
            message.what = SET_5_CACHE;
            message.obj = new CacheMessage(cacheTarget, isMultiPageReq, cacheStrategy,
                    currentTime, rawData);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Same steps as handleCacheTask for the five-minute table.
     */
    private void handle5CacheTask(String cacheTarget, boolean isMultiPageReq, String cacheStrategy,
                                 long currentTime, byte[] rawData) {
        // The t stored here is what the five-minute reads later subtract from currentTime when
        // they decide expiry.
        CacheFiveMinutesHttpBean item = new CacheFiveMinutesHttpBean();
        item.setK(cacheTarget);
        item.setT(currentTime);
        item.setV(rawData);

        // 当为分页请求，且首页请求时，由于后续的分页数据都是在首页请求的基础上来进行扩展，
        // 故这里在写入首页请求的同时 删除原先的分页信息
        if (isMultiPageReq && TextUtils.isEmpty(cacheStrategy)) {
            List<CacheFiveMinutesHttpBean> paginationRecord = fiveMinutesCacheDao().queryBuilder()
                    .where(CacheFiveMinutesHttpBeanDao.Properties.P.eq(cacheTarget))
                    .list();
            if (paginationRecord != null && !paginationRecord.isEmpty())
                fiveMinutesCacheDao().deleteInTx(paginationRecord);
        }

        if (!TextUtils.isEmpty(cacheStrategy))
            item.setP(cacheStrategy);

        // 与非分页请求和分页请求共同做，当localRepository的总数超过一定限制时 删除超出的数据
        if (fiveMinutesCacheDao().count() > Injection.MAX_REQUEST_HISTORY_RECORD) {
            // Trimming removes the oldest rows by t whether or not they have expired; otherwise,
            // expired rows are removed only when they are read.
            long over = fiveMinutesCacheDao().count() - Injection.MAX_REQUEST_HISTORY_RECORD;
            List<CacheFiveMinutesHttpBean> paginationRecord = fiveMinutesCacheDao()
                    .queryBuilder()
                    // 按时间戳顺序取数据
                    .orderAsc(CacheFiveMinutesHttpBeanDao.Properties.T)
                    .limit((int) over)
                    .build()
                    .list();
            if (paginationRecord != null && !paginationRecord.isEmpty()) {
                fiveMinutesCacheDao().deleteInTx(paginationRecord);
            }
        }

        fiveMinutesCacheDao().insertOrReplace(item);
    }

    /**
     * The string and form write variants forward their arguments unchanged, so POST and GET bodies
     * land in the same tables.
     */
    public void cachePostStringTask(String cacheTarget, boolean isMultiPageReq, String cacheStrategy,
                                    long currentTime, byte[] rawData, boolean isSync) {
        cacheGetTask(cacheTarget, isMultiPageReq, cacheStrategy, currentTime, rawData, isSync);
    }

    public void cache5PostStringTask(String cacheTarget, boolean isMultiPageReq, String cacheStrategy,
                                    long currentTime, byte[] rawData, boolean isSync) {
        cache5GetTask(cacheTarget, isMultiPageReq, cacheStrategy, currentTime, rawData, isSync);
    }

    public void cachePostFormTask(String cacheTarget, boolean isMultiPageReq, String cacheStrategy,
                                  long currentTime, byte[] rawData, boolean isSync) {
        cacheGetTask(cacheTarget, isMultiPageReq, cacheStrategy, currentTime, rawData, isSync);
    }

    public void cache5PostFormTask(String cacheTarget, boolean isMultiPageReq, String cacheStrategy,
                                  long currentTime, byte[] rawData, boolean isSync) {
        cache5GetTask(cacheTarget, isMultiPageReq, cacheStrategy, currentTime, rawData, isSync);
    }

    /**
     * Clears both tables on the caller's thread rather than through the handler, so writes still
     * queued can add rows after this returns.
     */
    public void removeAllCache() {
        persistentCacheDao().deleteAll();
        fiveMinutesCacheDao().deleteAll();
    }

    /**
     * Opens the named database for writing when it is constructed, so this disk work happens on
     * whichever thread first asks for a DAO. It serves greenDAO DAOs from a single session and
     * also serves app-private SharedPreferences.
     */
    class RealCacheRepository implements IStorageService {
        /*****************Android本地数据库********************/
        private DaoMaster.DevOpenHelper mHelper;
        private SQLiteDatabase db;
        private DaoMaster mDaoMaster;
        private DaoSession mDaoSession;
        private Context mContext;

        RealCacheRepository(Context context, String dbName) {
            // greenDAO's DevOpenHelper drops and recreates all tables when the schema version
            // changes, so cached rows do not survive a schema upgrade.
            mHelper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), dbName, null);
            db = mHelper.getWritableDatabase();
            mDaoMaster = new DaoMaster(db);
            mDaoSession = mDaoMaster.newSession();
            mContext = context.getApplicationContext();
        }

        @Override
        public <T> T getDaoByClass(Class<?> clz) {
            return (T) mDaoSession.getDao(clz);
        }


        @Override
        public SharedPreferences sharedPreferences(String preName) {
            // MODE_PRIVATE makes the preferences file readable only by this app.
            return mContext.getSharedPreferences(preName, Context.MODE_PRIVATE);
        }
    }

    /**
     * Sends each of the four message codes to its handler on the cache thread; unknown codes and
     * null payloads are ignored.
     */
    class CacheHandler extends Handler {
        CacheHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_CACHE:
                    // The cast expects obj to have been set by cacheGetTask; getParent carries the
                    // cacheStrategy key.
                    CacheMessage cacheMessage = (CacheMessage)msg.obj;

                    if (cacheMessage != null)
                        handleCacheTask(cacheMessage.getTarget(), cacheMessage.isMultiPage(),
                                cacheMessage.getParent(), cacheMessage.getTime(),
                                cacheMessage.getRawData());
                    break;
                case GET_CACHE:
                    GetCacheMessage getCacheMessage = (GetCacheMessage)msg.obj;
                    if (getCacheMessage != null)
                        handleCacheAsyncTask(getCacheMessage.getTarget(), getCacheMessage.getTime(),
                                getCacheMessage.callback);
                    break;
                case SET_5_CACHE:
                    CacheMessage cache5Message = (CacheMessage)msg.obj;

                    if (cache5Message != null)
                        handle5CacheTask(cache5Message.getTarget(), cache5Message.isMultiPage(),
                                cache5Message.getParent(), cache5Message.getTime(),
                                cache5Message.getRawData());
                    break;
                case GET_5_CACHE:
                    GetCacheMessage get5CacheMessage = (GetCacheMessage)msg.obj;
                    if (get5CacheMessage != null)
                        handle5CacheAsyncTask(get5CacheMessage.getTarget(), get5CacheMessage.getTime(),
                                get5CacheMessage.callback);
                    break;
            }
        }
    }

    /**
     * Payload for GET_CACHE and GET_5_CACHE: the key, the read time and the callback that receives
     * the answer.
     */
    class GetCacheMessage {

        public String target;
        public long time;
        public Callback callback;

        public String getTarget() {
            return target;
        }

        public long getTime() {
            return time;
        }

        public GetCacheMessage(String target, long time, Callback callback) {
            this.target = target;
            this.callback = callback;
            this.time = time;
        }
    }

    /**
     * Payload for SET_CACHE and SET_5_CACHE. parent holds the first-page key, and rawData is the
     * caller's array, held by reference until the handler writes it.
     */
    class CacheMessage {

        public CacheMessage(String target, boolean isMultiPageReq, String cacheStrategy, long time, byte[] rawData) {
            this.target = target;
            this.isMultiPage = isMultiPageReq;
            this.parent = cacheStrategy;
            this.time = time;
            this.rawData = rawData;
        }

        public String target;
        public boolean isMultiPage;
        public String parent;

        public String getTarget() {
            return target;
        }

        public boolean isMultiPage() {
            return isMultiPage;
        }

        public String getParent() {
            return parent;
        }

        public long time;
        public byte[] rawData;

        public long getTime() {
            return time;
        }

        public byte[] getRawData() {
            return rawData;
        }
    }
}
