/*
 * String constants for network calls: a production and a test base address for each of three
 * servers, environment code strings, and endpoint paths that are appended to a base address.
 * Environment picks one host of each pair from the current environment code. The version-update
 * path embeds System.currentTimeMillis(), which is read once when the class is initialized, so
 * every use within one process shares the same timestamp.
 */
package com.ximalaya.ting.android.mountains.common;

public class ApiConstants {

    /**
     * 正式服地址
     */
    public static final String HOST_ONLINE = "http://qf.example";

    /**
     * 测试服地址
     */
    public static final String HOST_TEST = "http://qf.test.example";

    /**
     * 后台正式服地址
     */
    public static final String HOST_XMLY_ONLINE = "http://mobile.example";

    /**
     * 后台测试服地址
     */
    public static final String HOST_XMLY_TEST = "http://mobile.test.example";

    /**
     * 后台文件上传服务 正式服地址
     */
    public static final String HOST_XMLY_UPLOAD_ONLINE = "http://upload.example";

    /**
     * 后台文件上传服务 测试服地址
     */
    public static final String HOST_XMLY_UPLOAD_TEST = "http://upload.test.example";

    /**
     * These strings match the int codes in Environment: ENV_ONLINE is 1 and ENV_TEST is 4.
     */
    public static final String ENV_RELEASE = "1";

    public static final String ENV_TEST = "4";

    /**
     * Empty path, so a host plus this path gives the bare host.
     */
    public static final String PATH_DEFAULT = "";

    /**
     * 检测登陆 token
     */
    public static final String PATH_CHECK_TOKEN = "/access_token/valid";

    /**
     * 更新登录 token
     */
    public static final String PATH_REFRESH_TOKEN = "/refresh/token";

    /**
     * 获取登录 token
     */
    public static final String PATH_LOGIN_PARAMS = "/authorize/params";

    /**
     * 学习记录
     */
    public static final String PATH_STUDY_RECORD = "/api/study/record";

    /**
     * 上传播放进度
     */
    public static final String PATH_UPLOAD_PLAYER_TIME = "/api/study/progress";

    /**
     * 工作台信息
     */
    public static final String PATH_WORKBENCH_INFO = "/api/workbench";

    /**
     * 工作台消息新信息
     */
    public static final String PATH_WORKBENCH_NEWS = "/api/workbench/message/hasNew";

    /**
     * 版本更新
     */
    public static final String PATH_VERSION_UPDATE = "/api/versionConfig/latest/ts-" + System.currentTimeMillis() + "?versionType=1";

    /**
     * 获取播放列表
     */
    public static final String PATH_PLAY_LIST = "/api/track/play/list";

    /**
     * 上传专辑
     */
    public static final String PATH_UPLOAD_ALBUM = "/api/upload/submit";

    /**
     * 上传文件
     */
    public static final String PATH_FILE_UPLOAD = "/api/users/upload";

    /**
     * 账户信息
     */
    public static final String PATH_ACCOUNT_INFO = "/api/users/info";
}
