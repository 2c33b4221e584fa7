package com.ximalaya.ting.android.hybridview.provider;

import com.ximalaya.ting.android.hybridview.NativeResponse;

/**
 * A response that an action sends only to be counted by the statistics upload; the page never
 * receives it.
 */
public class StatisticsResponse extends NativeResponse {

    public StatisticsResponse(long errno, String msg, Object data) {
        super(errno, msg, data);
    }

    public static boolean isStatisticsResponse(NativeResponse response) {
        return response instanceof StatisticsResponse;
    }
}
