package com.ximalaya.ting.android.hybridview.service;

import android.util.Log;

import java.util.HashMap;

/**
 * Page statistics of the hybrid container (open times, load failures, console errors); the host
 * uploads none of them, so they go to the log.
 */
public class StatService {
    private static final StatService INSTANCE = new StatService();

    public static StatService getInstance() {
        return INSTANCE;
    }

    public void stat(String event, HashMap<String, Object> data) {
        Log.i("StatService", event + " " + data);
    }
}
