/*
 * Holds fixed string keys, most prefixed HOST_, that name pages and entry points such as tabs,
 * drafts, uploads, messages, Flutter pages, web and login, plus two keys for locally stored audio
 * data. Comparisons with these strings are exact and case-sensitive, so a value must be copied
 * character for character wherever it is matched.
 */
package com.ximalaya.ting.android.mountains;

public class Constants {
    /**
     * The name and the value of a constant differ in places, for example HOST_CREATE_TAB holds
     * "creativeCenter", so code that matches on these constants must use the value.
     */
    public static final String HOST_CREATE_TAB = "creativeCenter"; // 创作者中心
    public static final String HOST_HOME_PAGE = "home"; // 首页tab
    public static final String HOST_VIOCE_DRAFT_PAGE = "voiceDraftPage"; // 新增草稿箱
    public static final String HOST_VIOCE_UPLOAD_PAGE = "voiceUploadPage"; // 作品上传
    public static final String HOST_WORK_BENCH = "workbench";//作品台
    public static final String HOST_VIOCE_DUBBING_NOVEL = "dubbingNovelPage";//小说配音
    public static final String HOST_VIOCE_FOLLOW_PAGE = "voiceFollowPage"; // 配音跟读
    public static final String HOST_VIOCE_DETAILS_PAGE = "voiceDetailsPage";// 作品详情
    public static final String HOST_VIOCE_DETAILS_List_PAGE = "voiceCommentDetailPage";// 作品评论详情
    public static final String HOST_FOLLEWER_PAGE = "newFollowersPage";//新增粉丝页
    public static final String HOST_PRIVATE_MESSAGE_PAGE = "privateMessagePage";//私信页
    public static final String HOST_NOTIFICATION_PAGE = "notificationPage";//系统通知页
    /**
     * This value differs from HOST_NOTIFICATION_PAGE even though the two carry the same comment,
     * so the two keys are matched separately.
     */
    public static final String HOST_NOTIFICATION_XMLY = "notificationXmly";//系统通知页
    public static final String HOST_MESSAGE_MANAGER = "messageManager";//消息管理
    public static final String HOST_KNOWLEDGE = "knowledge_main";//创作者中心知识分享
    public static final String HOST_OPINION = "opinion_main";//创作者中心意见反馈
    public static final String HOST_MINE = "mine";//我的
    /**
     * This has a different value from HOST_MINE, so "mine" and "mine_main" are separate keys.
     */
    public static final String HOST_MINE_NEW = "mine_main";//我的
    public static final String HOST_COMMENT_LIST= "commentListPage"; // 评论列表
    public static final String HOST_SUPPROT_LIST_PAGE = "supportListPage";
    public static final String HOST_EDIT_VOICE_PAGE = "editVoicePage";
    public static final String HOST_NOTIFICAITION_ANCHOR="notificationAnchor"; //主播消息通知
    /**
     * HOST_TEST and HOST_RN_TEST hold the same value "rntest", so a string comparison cannot tell
     * the two apart.
     */
    public static final String HOST_TEST = "rntest";
    public static final String HOST_RN_TEST = "rntest";
    public static final String HOST_PLAYER = "trackPlayer";
    public static final String HOST_SPLASH = "splash";
    public static final String HOST_RN = "rn";
    // 回到主页面
    public static final String HOST_MAIN = "main";
    // 进入跟读主播页
    public static final String HOST_ANCHOR = "anchor";
    // 广播发布页
    public static final String HOST_DISTRBUTR_ALBUM = "distributeAlbumForAudioPage";
    // 新建专辑
    public static final String HOST_ALBUM_CREATE_PAGE = "albumCreatePage";
    // 专辑详情页
    public static final String HOST_ALBUM_DETAILS_PAGE = "albumDetailsPage";

    /**
     * The constants from here down to HOST_FLUTTER_ANCHOR_SKILL name Flutter pages; HOST_FLUTTER
     * and HOST_FLUTTER_Test are separate keys.
     */
    public static final String HOST_FLUTTER = "flutter";
    public static final String HOST_FLUTTER_Test="flutterTest";

    public static final String HOST_FLUTTER_HOT="hotwordAnalyze";//热点
    public static final String HOST_FLUTTER_CLASS_DETAILS="courseDetail";//课程详情
    public static final String HOST_FLUTTER_SPEED_DETAILS="contestDetail"; //速读详情
    public static final String HOST_FLUTTER_CLASS_VIDEO="videoPlayer";//视频播放
    public static final String HOST_FLUTTER_ANCHOR_SKILL="anchorSkill";//主播能力
    /**
     * These two constants are storage keys rather than page names, and their values differ in case
     * as well as in prefix.
     */
    public static final String HAVE_LOCAL_AUDIO_DATA = "have_local_audio_data";
    public static final String CACHE_LOCAL_AUDIO_DATA = "CACHE_local_audio_data";
    /**
     * Its value carries a "_main" suffix, as do HOST_KNOWLEDGE, HOST_OPINION and HOST_MINE_NEW.
     */
    public static final String HOST_WORKING_TAB = "workingTablePage_main";//工作台

    public static final String HOST_SPEED = "speed";
    public static final String HOST_WEB = "web";
    public static final String HOST_LOGIN = "login";
}
