/*
 * Maps route names to fully qualified activity class names for the router. getRouteMap builds a
 * fresh HashMap on every call. RouteConfig2 copies that map at construction, and RouterCore
 * creates its single RouteConfig2 in the singleton constructor, so the table is read once per
 * process. RouterCore.route looks up the host of a scheme-matching URI here and, on a hit, pins
 * the intent to that class inside the registered package.
 */
package com.ximalaya.android.router;

import com.ximalaya.android.router.annotations.RouteModule;

import java.util.HashMap;

/**
 * router跳转映射
 */
@RouteModule
public final class RouteTable {

    /**
     * Keys must be unique, because a second put with an existing key replaces the first class name
     * without warning. Several keys point at the same class, so a route name alone does not
     * identify a distinct screen.
     */
    public static HashMap<String, String> getRouteMap() {
        // Class names are plain strings, so renaming or removing an activity is not caught at
        // compile time; the route still resolves, and the failure appears only when the activity
        // is started.
        HashMap<String, String> map = new HashMap<String, String>();

        /**
         * 主页
         */
        map.put("main", "com.ximalaya.ting.android.mountains.pages.main.MainActivity");

        // Shares ContainerActivity with the web key below; the started activity sees the route
        // name only as the host of the intent's data URI.
        map.put("rn", "com.ximalaya.ting.android.mountains.pages.container.ContainerActivity");

        /**
         * 工作台
         */
        map.put("workingTablePage_main", "com.ximalaya.ting.android.mountains.pages.main.MainActivity");

        // Another alias for MainActivity, like workingTablePage_main and workbench; on the started
        // intent the only difference between them is the URI host.
        map.put("knowledge_main", "com.ximalaya.ting.android.mountains.pages.main.MainActivity");

        // Removing an alias leaves intents built with that name without a component, because route
        // then skips setComponent.
        map.put("workbench", "com.ximalaya.ting.android.mountains.pages.main.MainActivity");

        map.put("web", "com.ximalaya.ting.android.mountains.pages.container.ContainerActivity");

        /**
         * 登录页
         */
        map.put("login", "com.ximalaya.ting.android.mountains.pages.login.LoginActivity");

        /**
         * rn调试页面
         */
        map.put("rntest", "com.ximalaya.ting.android.mountains.pages.rn.debug.RNTestActivity");

        /**
         * 开屏页
         */
        map.put("splash", "com.ximalaya.ting.android.mountains.pages.splash.SplashActivity");

        /**
         * 专辑详情页
         */
        map.put("albumDetailsPage", "com.ximalaya.ting.android.mountains.flutter.AlbumDetailsPageActivity");

        /**
         * 声音详情页
         */
        map.put("voiceDetailsPage", "com.ximalaya.ting.android.mountains.flutter.VoiceDetailsActivity");

        /**
         * 主播技能页
         */
        map.put("anchorSkill", "com.ximalaya.ting.android.mountains.flutter.containers.AnchorSkillFlutterActivity");

        /**
         * 个人中心
         */
        map.put("mine", "com.ximalaya.ting.android.mountains.flutter.MineActivity");

        /**
         * 关注页
         */
        map.put("newFollowersPage", "com.ximalaya.ting.android.mountains.flutter.FollowersPageActivity");

        /**
         * 课程详情页
         */
        map.put("courseDetail", "com.ximalaya.ting.android.mountains.flutter.containers.ClassDetailsFlutterActivity");

        /**
         * 通知列表页
         */
        map.put("notificationAnchor", "com.ximalaya.ting.android.mountains.flutter.NotificationAnchorActivity");

        // Lookup is exact and case-sensitive, because HashMap.get compares with String.equals; a
        // host of contestdetail would not match this key.
        map.put("contestDetail", "com.ximalaya.ting.android.mountains.flutter.containers.SpeedDetailsFlutterActivity");

        /**
         * 打赏列表页
         */
        map.put("supportListPage", "com.ximalaya.ting.android.mountains.flutter.SupportListPageActivity");

        /**
         * 消息管理页面
         */
        map.put("messageManager", "com.ximalaya.ting.android.mountains.flutter.MessageListPageActivity");

        /**
         * 听众私信
         */
        map.put("privateMessagePage", "com.ximalaya.ting.android.mountains.flutter.PrivateMessagePageActivity");

        /**
         * 声音评论详情页
         */
        map.put("voiceCommentDetailPage", "com.ximalaya.ting.android.mountains.flutter.CommentDetailListActivity");

        /**
         * 上传声音页
         */
        map.put("voiceUploadPage", "com.ximalaya.ting.android.mountains.flutter.VoiceUploadActivity");

        /**
         * 草稿详情页
         */
        map.put("voiceDraftPage", "com.ximalaya.ting.android.mountains.flutter.VoiceDraftPageActivity");

        /**
         * 发布专辑中转页
         */
        map.put("distributeAlbumForAudioPage", "com.ximalaya.ting.android.mountains.flutter.DistributeAlbumForAudioActivity");

        /**
         * 创建专辑页
         */
        map.put("albumCreatePage", "com.ximalaya.ting.android.mountains.flutter.AlbumCreatePageActivity");

        /**
         * 通知列表页
         */
        map.put("notificationPage", "com.ximalaya.ting.android.mountains.flutter.NotificationListActivity");

        /**
         * 编辑声音页
         */
        map.put("editVoicePage", "com.ximalaya.ting.android.mountains.flutter.EditVoicePageActivity");

        /**
         * 播放页
         */
        map.put("trackPlayer", "com.ximalaya.ting.android.mountains.pages.player.PlayerActivity");

        /**
         * flutter测试页面
         */
        map.put("flutterTest", "com.ximalaya.ting.android.mountains.flutter.DebugFlutterActivity");

        /**
         * 小说配音页
         */
        map.put("dubbingNovelPage", "com.ximalaya.ting.android.mountains.flutter.DubbingNovelPageActivity");

        /**
         * 通知列表页
         */
        map.put("notificationXmly", "com.ximalaya.ting.android.mountains.flutter.NotificationXmlyActivity");

        /**
         * 课堂视频播放
         */
        map.put("videoPlayer", "com.ximalaya.ting.android.mountains.flutter.containers.ClassVideoFlutterActivity");

        /**
         * 关键词分析页
         */
        map.put("hotwordAnalyze", "com.ximalaya.ting.android.mountains.flutter.containers.XmHotFlutterActivity");

        /**
         * 创作中心
         */
        map.put("creativeCenter", "com.ximalaya.ting.android.mountains.flutter.CreativeCenterActivity");

        // Values sit in different subpackages, such as pages or flutter; ComponentName uses only
        // the full class string.
        map.put("voiceFollowPage", "com.ximalaya.ting.android.mountains.flutter.VoiceFollowPageActivity");

        /**
         * 评论列表页
         */
        map.put("commentListPage", "com.ximalaya.ting.android.mountains.pages.news.CommentActivity");


        // Each caller gets its own mutable map; changes to it do not reach RouteConfig2, which
        // keeps a separate copy filled by putAll.
        return map;
    }

}
