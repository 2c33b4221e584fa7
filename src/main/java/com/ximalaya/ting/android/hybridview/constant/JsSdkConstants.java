/*
 * Shared string constants for the JS SDK: an inject scheme, the provider-name prefix that
 * BaseJsSdkProvider strips, a host name, and log tags.
 */
package com.ximalaya.ting.android.hybridview.constant;

/**
 * 常量类
 */
public class JsSdkConstants {

    public static final String SCHEMA_JSSDK_INJECT = "iting://inject.component.oxm";
    public static final String JS_API_VERSION = "oxm_";
    public static final String HOST_COMPONENT = "component.xm";

    public static final String XDCS_JSSDK_TAG = "JSSDK";
    public static final String XDCS_JSSDK_TAG_CONFIG = "JSSDK_CONFIG";
}
