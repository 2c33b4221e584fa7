package com.ximalaya.ting.android.clean.local;

public class Injection {
    /**
     * 300 * 1000 ms is five minutes, the age beyond which CacheRepository drops a five-minute entry.
     */
    public static final long CACHE_NORMAL_EXPIRE_TIME = 300 * 1000;

    /**
     * Row cap for each cache table, checked before every insert.
     */
    public static final int MAX_REQUEST_HISTORY_RECORD = 1024;

    public static final String getPageOffsetFilter() {
        return "offset";
    }

    public static final String getPageCountFilter() {
        return "count";
    }

    public static CacheKeyStruct getCacheKeyStruct(String url, String paramsString) {
        return new CacheKeyStruct(url, paramsString);
    }
}
