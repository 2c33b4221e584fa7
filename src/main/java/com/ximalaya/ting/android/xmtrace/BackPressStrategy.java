package com.ximalaya.ting.android.xmtrace;

/**
 * Upload back-pressure: how many rows one batch may carry (0 = not set yet), and whether uploads
 * may run. A negative maximum stops uploading.
 */
class BackPressStrategy {
    private static final BackPressStrategy instance = new BackPressStrategy();
    private volatile int maxUpNum;

    static BackPressStrategy getInstance() {
        return instance;
    }

    boolean canUp() {
        return maxUpNum >= 0;
    }

    int getMaxUpNum() {
        return maxUpNum;
    }

    void setMaxUpNum(int maxUpNum) {
        this.maxUpNum = maxUpNum;
    }
}
