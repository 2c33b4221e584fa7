package com.ximalaya.ting.android.mountains.service;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.service.account.impl.AccountService;

/**
 * The app's service locator: "account" is the signed-in account.
 */
public class ServiceManager {

    private static volatile ServiceManager instance;

    private Object accountService;

    public static ServiceManager getInstance() {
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
     * Creates each service on first request and returns the same instance afterwards; unknown
     * names return null.
     */
    public synchronized <T> T getService(String serviceType) {
        if ("account".equals(serviceType)) {
            if (accountService == null) {
                accountService = new AccountService(MainApplication.getInstance());
            }
            return (T) accountService;
        }
        return null;
    }
}
