/*
 * Lazily creates and caches the shared HTTP and download services behind one process-wide manager,
 * handing each out by a string key. Each service is built on its first request and the same object
 * is returned afterwards.
 */
package com.ximalaya.android.platform.services;

import com.ximalaya.android.platform.PlatfomEnv;
import com.ximalaya.android.platform.download.DownloadService;
import com.ximalaya.android.platform.download.outerInterface.IDownloadService;
import com.ximalaya.android.platform.services.http.HttpConfig;
import com.ximalaya.android.platform.services.http.HttpServiceImpl;
import com.ximalaya.android.platform.services.http.IHttpService;

public class ServiceManager {

    private static ServiceManager instance;

    private IHttpService httpService;
    private IDownloadService downloadService;

    public static ServiceManager getInstance() {
        // The unsynchronized check skips the lock once the manager exists. The second check inside
        // the lock stops two threads that both passed the first check from creating two managers.
        if (instance == null) {
            synchronized (ServiceManager.class) {
                if (instance == null) {
                    instance = new ServiceManager();
                }
            }
        }
        return instance;
    }

    private ServiceManager() {
    }

    /**
     * Synchronized so that concurrent first calls build only one service of each kind. The cast to
     * T is unchecked, so a caller expecting the wrong type fails with ClassCastException at its
     * own assignment. Any key other than "http" or "download" returns null.
     */
    public synchronized <T> T getService(String serviceType) {
        if ("http".equals(serviceType)) {
            if (httpService == null) {
                // The config is read from the environment only when the first "http" service is
                // created. Later changes to it do not reach the cached service.
                HttpConfig httpConfig = PlatfomEnv.getInstance().httpConfig();
                httpService = new HttpServiceImpl(httpConfig);
            }
            return (T) httpService;
        } else if ("download".equals(serviceType)) {
            if (downloadService == null) {
                downloadService = new DownloadService();
            }
            return (T) downloadService;
        }
        return null;
    }
}
