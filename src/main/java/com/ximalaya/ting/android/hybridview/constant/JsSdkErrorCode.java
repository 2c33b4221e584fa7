/*
 * Integer result codes for JS SDK calls; BaseJsSdkProvider answers with CODE_ERROR_NO_PERMISSION
 * (401) when an API call fails authorization.
 */
package com.ximalaya.ting.android.hybridview.constant;

public class JsSdkErrorCode {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERROR_NO_PERMISSION = 401;

    public static final int COMMON_ERR_UNKNONN = -1;
    // 无权限调用
    public static final int COMMON_ERR_ACTION_PERMISSIONS = 1;
    // action不存在
    public static final int COMMON_ERR_ACTION_NOTEXIST = 2;
    // jsb版本不匹配
    public static final int COMMON_ERR_ACTION_VERSIONNOTFOUND = 3;
}
