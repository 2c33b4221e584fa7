package com.ximalaya.ting.android.wxcallback.wxsharelogin;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands WeChat's answers (delivered to WXEntryActivity) to the observer registered under the
 * request's transaction; one observer per transaction, dropped once it has its answer.
 */
public class WXAuthCodeObservable {

    private static final WXAuthCodeObservable INSTANCE = new WXAuthCodeObservable();

    private final Map<String, WXShareAuthObserver> observers = new HashMap<>();

    public static WXAuthCodeObservable getInstance() {
        return INSTANCE;
    }

    public synchronized void registerObserver(WXShareAuthObserver observer) {
        observers.put(observer.getTransaction(), observer);
    }

    public void notifyObservers(String transaction, boolean success, String code, int errorCode) {
        WXShareAuthObserver observer;
        synchronized (this) {
            observer = observers.remove(transaction);
        }
        if (observer != null) observer.onResult(success, code, errorCode);
    }
}
