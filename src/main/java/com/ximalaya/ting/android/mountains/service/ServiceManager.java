package com.ximalaya.ting.android.mountains.service;

import com.ximalaya.android.platform.services.http.HttpConfig;
import com.ximalaya.android.platform.services.http.HttpServiceImpl;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.httpswitch.HttpSwitchInterceptor;
import com.ximalaya.ting.android.mountains.service.account.impl.AccountService;
import com.ximalaya.ting.android.mountains.service.http.CookieInterceptor;
import com.ximalaya.ting.android.mountains.service.http.ProxyHttpService;
import com.ximalaya.ting.android.mountains.service.http.QFCommonParamsCreator;

import java.util.Arrays;

/**
 * The app's service locator: "account" is the signed-in account; "http" the platform's HTTP
 * service behind ProxyHttpService, sending the app's cookie and common parameters.
 */
public class ServiceManager {

    private static volatile ServiceManager instance;

    private Object accountService;
    private Object httpService;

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
        } else if ("http".equals(serviceType)) {
            if (httpService == null) {
                httpService = new ProxyHttpService(new HttpServiceImpl(httpConfig(MainApplication.getInstance())));
            }
            return (T) httpService;
        }
        return null;
    }

    /**
     * The platform's HTTP settings as the app uses them: its common parameters, its cookie and the
     * host switch.
     */
    public static HttpConfig httpConfig(MainApplication app) {
        return new HttpConfig.Builder(app)
                .commonParamsCreator(new QFCommonParamsCreator(app))
                .interceptorList(Arrays.asList(new CookieInterceptor(), new HttpSwitchInterceptor()))
                .build();
    }
}
