/*
 * Keeps one process-wide registry of DataFetcher objects that are still loading. Each is keyed by
 * its URL with the query string removed, so requests that differ only in parameters share one
 * entry. registerDataFetcher stores a fetcher and replaces any earlier one for that key.
 * waitForDataFetcher takes the fetcher out and then calls release and join on it.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public class DataFetcherManager {
    private static volatile DataFetcherManager mDataFetcherManager = null;
    //加载中的线程集合
    private ConcurrentHashMap<String, DataFetcher> mDataFetcherMap = new ConcurrentHashMap<>();

    private DataFetcherManager() {
    }

    public static DataFetcherManager getSingleInstance() {
        // Double-checked locking; the volatile field keeps other threads from seeing a partly
        // built instance.
        if (mDataFetcherManager == null) {
            synchronized (DataFetcherManager.class) {
                if (mDataFetcherManager == null) mDataFetcherManager = new DataFetcherManager();
            }
        }
        return mDataFetcherManager;
    }

    /**
     * 获取已存在的线程
     *
     * @param url
     * @return
     */
    private DataFetcher getDataFetcher(String url) {
        if (TextUtils.isEmpty(url)) return null;
        String urlKey = getUrlKey(url);
        if (TextUtils.isEmpty(urlKey)) return null;
        return mDataFetcherMap.get(urlKey);
    }

    public void waitForDataFetcher(String url) {
        DataFetcher dataFetcher = getDataFetcher(url);
        if (dataFetcher == null) return;

        // Two-argument remove drops the entry only if it still maps to this fetcher, so a fetcher
        // registered in the meantime stays.
        mDataFetcherMap.remove(getUrlKey(url), dataFetcher);
        dataFetcher.release();
        dataFetcher.join();
    }

    /**
     * 注册一个线程
     *
     * @param url
     * @param dataFetcher
     */
    public void registerDataFetcher(String url, DataFetcher dataFetcher) {
        if (TextUtils.isEmpty(url)) return;
        String urlKey = getUrlKey(url);
        if (TextUtils.isEmpty(urlKey)) return;
        mDataFetcherMap.put(urlKey, dataFetcher);
    }

    //去掉网址中?之后的参数部分
    private String getUrlKey(String url) {
        if (TextUtils.isEmpty(url)) return url;
        int index = url.indexOf("?");
        String result = url;
        if (index > 0) result = url.substring(0, index);
        return result;
    }
}
