package com.ximalaya.ting.android.mountains.common.configurecenter;

/**
 * Every config-center group the app reads.
 */
public class CConstants {

    /**
     * 配置中心所有 Group
     */
    public static final String[] ALL_GROUPS = {"flutter", "tob"};
}
