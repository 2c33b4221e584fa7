/*
 * Routes cache operations for HTTP requests across an in-memory LRU of up to 25 decoded responses
 * and two SQLite blob stores kept in one database file. PERSISTENT and CRITICAL requests use store
 * c0 and all others use c1; both stores open lazily. A cache key is built by appending basic
 * params and then stripping the creator's excluded query args; the result is written back as the
 * request's cacheUrl and reused. Reads check memory first, then decode stored JSON with Gson and
 * promote the result to memory, while response objects passed to put go only to memory. A
 * request-history map records when each key was last fetched, so fuzzyCheckCache can tell whether
 * the same key was requested within the normal expiry window.
 */
package com.ximalaya.ting.android.data.http.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ximalaya.ting.android.cache.ICacheResponse;
import com.ximalaya.ting.android.cache.ICacheService;
import com.ximalaya.ting.android.cache.impl.BlobCacheResponse;
import com.ximalaya.ting.android.cache.impl.BlobCacheService;
import com.ximalaya.ting.android.data.IHandler;
import com.ximalaya.ting.android.data.IRequest;
import com.ximalaya.ting.android.data.http.BasicParamsCreator;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.data.http.IHttpRequest;
import com.ximalaya.ting.android.data.http.IHttpResponse;
import com.ximalaya.ting.android.utils.gson.FloatAdapter;
import com.ximalaya.ting.android.utils.gson.IntAdapter;
import com.ximalaya.ting.android.utils.gson.LongAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Http缓存源, 会根据HttpRequest的Cache属性进行相应的处理
 */
public class HttpCacheService implements ICacheService {
    static final String TAG = "HttpCacheService";

    /**
     * 300000 ms is 5 minutes; both the NORMAL age check in execSync and the request-history window
     * use it.
     */
    static final long CACHE_NORMAL_EXPIRE_TIME = 300000;
    static final long CACHE_PERSISTENT_EXPIRE_TIME = 43200000L;

    /**
     * Once the history map holds more than this many keys, putReqRecord prunes records older than
     * the expiry window.
     */
    static final int MAX_REQUEST_HISTORY_RECORD = 240;

    private BasicParamsCreator basicParamsCreator;

    /**
     * Blob store for every cache type except PERSISTENT and CRITICAL; opened by cache1() and set
     * back to null by close().
     */
    private MyBlobCacheService cache1;
    /**
     * Blob store for PERSISTENT and CRITICAL requests; opened by cache0() and set back to null by
     * close().
     */
    private MyBlobCacheService cache0;

    /**
     * Each entry is sized as 1, so this holds at most 25 responses; get() and
     * MyBlobCacheService.execSync read it before the database.
     */
    private final HttpMemCacheService memCache = new HttpMemCacheService(25);
    private Context context;
    /**
     * Maps a cache key to the SystemClock.elapsedRealtime() of its last recorded request;
     * putReqRecord fills it, fuzzyCheckCache reads and prunes it.
     */
    private final HashMap<String, Long> requestHistory = new HashMap<String, Long>(321);

    public HttpCacheService(Context context, BasicParamsCreator creator) {
        this.context = context;
        basicParamsCreator = creator;
    }

    /**
     * Both blob stores open this one database file in the app cache directory.
     */
    public static File getCacheFile(Context context) {
        return new File(context.getCacheDir(), "httpCache.db");
    }

    @Override
    public synchronized void close() {
        if (cache0 != null) {
            cache0.close();
            cache0 = null;
        }
        if (cache1 != null) {
            cache1.close();
            cache1 = null;
        }
        memCache.clear();
    }

    /**
     * Trims only the c1 store, and returns 0 without opening it if it has not been opened yet.
     */
    public int trimToCount(int count) {
        MyBlobCacheService cache = cache1;
        if (cache != null) {
            return cache.trimToCount(count);
        }
        return 0;
    }

    @Override
    public void exec(IRequest request, IHandler<IRequest, ICacheResponse> handler) {
        // Goes straight to the blob store chosen by cache type; this method does not consult the
        // memory cache itself.
        ICacheService cache = getCache(request);
        cache.exec(request, handler);
    }

    @Override
    public ICacheResponse execSync(IRequest request) {
        ICacheService cache = getCache(request);
        return cache.execSync(request);
    }

    @Override
    public void abort(IRequest request, IHandler<IRequest, ICacheResponse> handler, boolean checkEqualsUrl) {
        ICacheService cache = getCache(request);
        cache.abort(request, handler, checkEqualsUrl);
    }

    @Override
    public Object get(IRequest request) {
        // A memory hit wins; a miss falls through to the blob store chosen by cache type.
        Object ret = memCache.get(request);
        if (ret != null) {
            return ret;
        }
        ICacheService cache = getCache(request);
        ret = cache.get(request);
        return ret;
    }

    @Override
    public long getTime(IRequest request) {
        ICacheService cache = getCache(request);
        return cache.getTime(request);
    }

    @Override
    public long size() {
        // Opens both stores if needed; entries held only in memory are not counted.
        return cache0().size() + cache1().size();
    }

    /**
     * Synchronized so concurrent first calls create one instance; an open failure is logged and
     * the store is still built with a null database.
     */
    private synchronized BlobCacheService cache0() {
        if (cache0 == null) {
            SQLiteDatabase db;
            File cacheFile = getCacheFile(context);
            try {
                db = SQLiteDatabase.openOrCreateDatabase(cacheFile, null);
            } catch (Exception e) {
                Log.e(TAG, "cannot open database " + cacheFile.getAbsolutePath(), e);
                db = null;
            }
            cache0 = new MyBlobCacheService(db, "c0");
        }
        return cache0;
    }

    private synchronized BlobCacheService cache1() {
        if (cache1 == null) {
            SQLiteDatabase db;
            File cacheFile = getCacheFile(context);
            try {
                db = SQLiteDatabase.openOrCreateDatabase(cacheFile, null);
            } catch (Exception e) {
                Log.e(TAG, "cannot open database " + cacheFile.getAbsolutePath(), e);
                db = null;
            }
            // Same file and same open path as cache0(); only the tag passed to BlobCacheService
            // differs.
            cache1 = new MyBlobCacheService(db, "c1");
        }
        return cache1;
    }

    /**
     * PERSISTENT and CRITICAL select c0; DISABLED, NORMAL, RIVAL, PREDICT and any non-HTTP request
     * select c1.
     */
    private ICacheService getCache(IRequest request) {
        if (request instanceof IHttpRequest) {
            IHttpRequest httpRequest = (IHttpRequest) request;
            CacheType cacheType = httpRequest.cache();
            switch (cacheType) {
                case PERSISTENT:
                case CRITICAL:
                    return cache0();
            }
        }
        return cache1();
    }

    /**
     * True when the same key was recorded less than 299900 ms ago (expiry minus 100). Example:
     * recorded at elapsed 1,000,000 and checked at 1,200,000 gives 200,000, so true; checked at
     * 1,300,000 gives 300,000, so the record is removed and false is returned.
     */
    boolean fuzzyCheckCache(IHttpRequest request) {
        request.appendBasicParams(basicParamsCreator);
        excludeParam(request);

        String url = request.cacheUrl();
        if (url == null) {
            url = request.url();
        }
        final Long last = requestHistory.get(url);
        final long now = SystemClock.elapsedRealtime();
        if (last == null) {
            return false;
        } else if ((now - last) < HttpCacheService.CACHE_NORMAL_EXPIRE_TIME - 100L) {
            return true;
        } else {
            requestHistory.remove(url);
            return false;
        }
    }

    /**
     * Stores now under cacheUrl, or under url when that is null; it doesn't derive cacheUrl, so
     * its key matches fuzzyCheckCache's only if excludeParam already ran on this request.
     */
    void putReqRecord(IHttpRequest request) {
        if (request == null) return;
        final String cacheUrl = request.cacheUrl();
        final long now = SystemClock.elapsedRealtime();
        requestHistory.put(cacheUrl == null ? request.url() : cacheUrl, now);
        if (requestHistory.size() > MAX_REQUEST_HISTORY_RECORD) {
            // border is now minus 299900, the window fuzzyCheckCache accepts, so only records it
            // would treat as expired are removed; if none are that old, the map stays above 240.
            long border = now - CACHE_NORMAL_EXPIRE_TIME + 100L;

            Iterator<Map.Entry<String, Long>> iterator = requestHistory.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> next = iterator.next();
                if (next.getValue() < border) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public boolean put(IRequest request, Object response, long time) {
        if (response == null) return false;
        if (response instanceof IHttpResponse) {
            IHttpResponse httpResponse = (IHttpResponse) response;
            HttpCacheResponse blobCacheResponse = new HttpCacheResponse(time, httpResponse.rawData(), httpResponse.result(), null);
            return memCache.put(request, blobCacheResponse, time);
        }
        if (response instanceof ICacheResponse) {
            return memCache.put(request, response, time);
        }

        ICacheService cache = getCache(request);
        return cache.put(request, response, time);
    }

    @Override
    public boolean touch(IRequest request, long time) {
        ICacheService cache = getCache(request);
        return cache.touch(request, time);
    }

    @Override
    public void remove(IRequest request) {
        // Clears both layers, so a memory entry can't outlive the stored one.
        memCache.remove(request);
        ICacheService cache = getCache(request);
        cache.remove(request);
    }

    @Override
    public void clear() {
        // Opens both stores first if they are not open yet.
        memCache.clear();
        cache1().clear();
        cache0().clear();
    }

    private IHttpRequest excludeParam(IHttpRequest request) {
        if (basicParamsCreator == null) {
            return request;
        }

        if (request.cacheUrl() != null) {
            //已经定义好了, 就不用再剔除Basic了
            return request;
        }

        //BasicParams中的参数不影响请求返回结果, 所以在生成缓存地址之前先排除掉
        List<String> excludeParams = basicParamsCreator.excludeParams();
        List<String> params = request.params();

        Uri uri = Uri.parse(request.url());
        String qry = uri.getQuery();
        StringBuilder qryBuilder = null;
        if (qry != null) {
            String[] qrys = qry.split("&");
            qryBuilder = new StringBuilder();
            int argCount = 0;
            for (String arg : qrys) {
                boolean ignore = false;
                for (String exclude : excludeParams) {
                    // Matches the name plus '=', so excluding dev does not drop devices=1; the
                    // break means only the first matching exclude is applied.
                    if (arg.startsWith(exclude + "=")) {
                        ignore = true;
                        // s is always dropped, even when the caller listed it in params.
                        if (params != null && !exclude.equals("s")) {
                            //请求参数中显式加入了该参数时, 保留它
                            boolean exact = false;
                            for (String key : params) {
                                if (key.equals(exclude)) {
                                    exact = true;
                                    break;
                                }
                            }
                            if (exact) {
                                ignore = false;
                            }
                        }
                        break;
                    }
                }
                if (!ignore) {
                    if (argCount > 0) {
                        qryBuilder.append("&");
                        qryBuilder.append(arg);
                    } else {
                        qryBuilder.append(arg);
                    }
                    argCount++;
                }
            }
        }
        // Only host, explicit port, path and the filtered query are kept, and the scheme is always
        // http, so scheme, user info and fragment don't change the key.
        StringBuilder builder = new StringBuilder();
        builder.append("http://");
        builder.append(uri.getHost());
        if (uri.getPort() != -1) {
            builder.append(":");
            builder.append(uri.getPort());
        }
        builder.append(uri.getPath());
        // Without a query no '?' is added; a query whose args are all excluded leaves the key
        // ending in a bare '?'.
        if (qryBuilder != null) {
            builder.append("?");
            builder.append(qryBuilder.toString());
        }
        request.setCacheUrl(builder.toString());
        return request;
    }

    /**
     * Memory layer keyed by the same cacheUrl as the blob stores; exec, abort and close do nothing
     * and touch always returns false, so only the synchronous paths use it.
     */
    class HttpMemCacheService implements ICacheService {
        private final LruCache<String, HttpCacheResponse> lruCache;
        /**
         * Every access to lruCache in this class is made while holding this lock.
         */
        private final byte[] lock = new byte[0];

        public HttpMemCacheService(int maxSize) {
            lruCache = new LruCache<String, HttpCacheResponse>(maxSize) {
                @Override
                protected int sizeOf(String key, HttpCacheResponse value) {
                    return 1;
                }
            };
        }

        @Override
        public void exec(IRequest request, IHandler<IRequest, ICacheResponse> handler) {
            //no-op
        }

        @Override
        public ICacheResponse execSync(IRequest request) {
            String cacheKey = getCacheKey(request);
            synchronized (lock) {
                return lruCache.get(cacheKey);
            }
        }

        @Override
        public Object get(IRequest request) {
            String cacheKey = getCacheKey(request);
            if (cacheKey == null) {
                return null;
            }
            synchronized (lock) {
                return lruCache.get(cacheKey);
            }
        }

        /**
         * For HTTP requests, appends basic params and runs excludeParam, which writes cacheUrl
         * back onto the request; other types are logged and fall back to url.
         */
        private String getCacheKey(IRequest request) {
            String cacheKey = null;
            if (request instanceof IHttpRequest) {
                IHttpRequest httpRequest = (IHttpRequest) request;
                httpRequest.appendBasicParams(basicParamsCreator);
                excludeParam(httpRequest);
                cacheKey = httpRequest.cacheUrl();
            } else {
                Log.e(TAG, "getCacheKey: " + request.getClass().getSimpleName());
            }
            if (cacheKey == null) cacheKey = request.url();
            return cacheKey;
        }

        @Override
        public void abort(IRequest request, IHandler<IRequest, ICacheResponse> handler, boolean checkEqualsUrl) {
            //no-op
        }

        @Override
        public long getTime(IRequest request) {
            // -1 on a miss or a non-ICacheResponse value; otherwise the time stored with the
            // entry.
            Object bean = get(request);
            if (bean == null || !(bean instanceof ICacheResponse)) {
                return -1;
            }
            return ((ICacheResponse) bean).time();
        }

        @Override
        public long size() {
            synchronized (lock) {
                return lruCache.size();
            }
        }

        @Override
        public boolean put(IRequest request, Object response, long time) {
            if (response != null && response instanceof HttpCacheResponse) {
                String cacheKey = getCacheKey(request);
                if (cacheKey == null) return false;
                synchronized (lock) {
                    lruCache.put(cacheKey, (HttpCacheResponse) response);
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean touch(IRequest request, long time) {
            return false;
        }

        @Override
        public void remove(IRequest request) {
            String cacheKey = getCacheKey(request);
            if (cacheKey != null) {
                synchronized (lock) {
                    lruCache.remove(cacheKey);
                }
            }
        }

        @Override
        public void clear() {
            synchronized (lock) {
                lruCache.evictAll();
            }
        }

        @Override
        public void close() {
            //no-op
        }
    }

    /**
     * Blob store that keys writes by the derived cacheUrl, serves synchronous reads through the
     * memory cache first, and decodes stored bytes into the request's result class.
     */
    class MyBlobCacheService extends BlobCacheService {

        public MyBlobCacheService(SQLiteDatabase db, String tag) {
            super(db, tag);
        }

        /**
         * Bytes are decoded with the platform default charset; without a result class the JSON
         * string itself is the result, so callers may receive a String.
         */
        protected Object getResult(byte[] data, Class<?> clazz) {
            String json = new String(data);
            if (clazz == null) {
                return json;
            }
            try {
                // A new Gson with Integer, Long and Float adapters is built on each call.
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(Integer.class, new IntAdapter());
                builder.registerTypeAdapter(Long.class, new LongAdapter());
                builder.registerTypeAdapter(Float.class, new FloatAdapter());
                Gson gson = builder.create();
                return gson.fromJson(json, clazz);
            } catch (Throwable e) {
                //解析失败时返回原始字符串
            }
            return json;
        }

        @Override
        public boolean put(IRequest request, Object response, long time) {
            // Derives cacheUrl before delegating, so the request handed to BlobCacheService
            // carries the stripped key.
            if (request == null) return false;
            if (request instanceof IHttpRequest) {
                IHttpRequest httpRequest = (IHttpRequest) request;
                httpRequest.appendBasicParams(basicParamsCreator);
                request = excludeParam(httpRequest);
            }
            return super.put(request, response, time);
        }

        @Override
        public ICacheResponse execSync(IRequest request) {
            // Casts without a check, so only IHttpRequest may reach this method.
            IHttpRequest httpRequest = (IHttpRequest) request;
            httpRequest.appendBasicParams(basicParamsCreator);
            excludeParam(httpRequest);

            // A memory hit is returned as is, skipping the NORMAL age check below.
            ICacheResponse ret = memCache.execSync(httpRequest);
            if (ret != null) {
                return ret;
            }

            ret = super.execSync(httpRequest);
            long time = ret.time();
            // Only NORMAL entries are aged here, by wall clock against the stored time: stored at
            // T and read at T+400000 gives span 400000 > 300000, so an empty response keeping the
            // old time is returned; a negative span is treated as expired too.
            if (httpRequest.cache() == CacheType.NORMAL) {
                long now = System.currentTimeMillis();
                long span = now - time;
                if (span < 0 || span > CACHE_NORMAL_EXPIRE_TIME) {
                    return new BlobCacheResponse(time, null, null);
                }
            }

            HttpCacheResponse cacheResponse;
            try {
                // The decoded result is promoted to memory so the next execSync for this key skips
                // the database; memCache.put ignores the 0 time.
                byte[] result = (byte[]) ret.result();
                Object bean = getResult(result, httpRequest.resultClazz());
                cacheResponse = new HttpCacheResponse(time, result, bean, null);
                memCache.put(request, cacheResponse, 0);
            } catch (Throwable throwable) {
                // Any failure, such as a null or non-byte[] result, yields a response carrying the
                // throwable and no data.
                cacheResponse = new HttpCacheResponse(time, null, null, throwable);
            }
            return cacheResponse;
        }
    }
}
