package com.ximalaya.ting.android.xmpushservice;

/**
 * push相关的常量
 */
public class XmPushConstants {

    /**
     * push type 个推
     */
    public final static int PUSH_TYPE_GETUI = 0;

    /**
     * push type 小米
     */
    public final static int PUSH_TYPE_XIAOMI = 2;

    /**
     * 正式环境
     */
    public final static int ENV_TYPE_ONLINE = 1;

    /**
     * 测试环境
     */
    public final static int ENV_TYPE_TEST = 2;

}
