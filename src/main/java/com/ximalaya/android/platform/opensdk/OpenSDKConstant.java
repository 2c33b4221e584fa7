/*
 * Holds the string keys shared between the native code and the JavaScript layer, in three nested
 * groups. Authorize has the app configuration keys and the login event names. Player has the keys
 * of the player state map and the player event names. Services has the query parameter names for
 * content requests. RNPlayerTools uses Services.ALBUM_ID and Services.PAGE when it builds track
 * requests. RNPlayerTools.getInfo writes literal keys equal to many Player values rather than
 * reading these constants, so changing a value here does not change that map.
 */
package com.ximalaya.android.platform.opensdk;

public class OpenSDKConstant {
    /**
     * Authorize
     */
    public static class Authorize
    {
        /**
         * Keys for the app's credentials and identity. APP_KEY and APP_SECRET have the same values
         * as the matching Services keys, so a single map can carry either.
         */
        public static final String APP_KEY = "appKey";
        public static final String APP_SECRET = "appSecret";
        public static final String APP_NAME = "appName";
        public static final String REDIRECTURI = "appRedirectUri";
        public static final String PACKAGEID = "appPackageId";

        // 登录成功
        public static final String EVENT_SUCCESS = "onAuthorizeSuccess";
        // 登录失败
        public static final String EVENT_FAIL = "onAuthorizeFail";
        // 授权过期
        public static final String EVENT_TOKEN_EXPIRE = "onTokenExpired";
    }

    /**
     * Key names and event names for the player. Many of these values match the literal keys that
     * RNPlayerTools.getInfo writes into the state map it returns.
     */
    public static class Player
    {
        /**
         * 播放器状态 对应上层jsplayer对象属性
         * playerState
         */
        public static final String PLAYER_STATUS = "playerState";
        /**
         * 直播播放器状态 对应上层jsplayer对象属性
         * livePlayerState
         */
        public static final String LIVE_PLAYER_STATUS = "livePlayerState";

        /**
         * State names sent to the upper layer. Nothing in this class ties them to the integer
         * states that RNPlayerTools.convertPlayerStatus returns.
         */
        public static final String PLAY_STATE_START = "PlayStart"; // 开始播放
        public static final String PLAY_STATE_PAUSE = "PlayPause"; // 播放暂停
        public static final String PLAY_STATE_STOP = "PlayStop"; // 停止播放
        public static final String PLAY_STATE_COMPLETE = "PlayComplete"; // 播放完毕
        public static final String PLAY_STATE_BUFFER_START = "BufferStart"; // 开始缓冲
        public static final String PLAY_STATE_BUFFER_STOP = "BufferStop"; // 停止缓冲
        public static final String PLAY_STATE_ERROR = "PlayError"; // 播放错误
        public static final String PLAY_STATE_PREPARED = "SoundPrepared"; // 准备就绪
        //是否使用高音质播放
        public static final String IS_USE_HIGHQUALITY_URL = "usingHighQualityUrl";
        //是否使用断点续播
        public static final String USE_RESUME_FROM_START = "usingResumeFromStart";
        //是否使用指定时间播放
        public static final String USE_START_FROM_APPOINTEDTIME = "usingStartFromAppointedTime";
        //前台播放指定时间
        public static final String APPOINTEDTIME = "appointedTime";
        //总缓存大小
        public static final String TOTAL_CACHESIZE = "totalCacheSize";
        //播放速率
        public static final String PLAY_RATE = "playRate";
        //播放音量
        public static final String PLAY_VOLUME = "volume";
        // 播放列表
        public static final String PLAY_LIST = "playList";
        // 当前播放的声音
        public static final String CURRENT_TRACK = "currentTrack";
        // 上一个声音
        public static final String PREV_TRACK = "prevTrack";
        // 下一个声音
        public static final String NEXT_TRACK = "nextTrack";
        // 是否有下一个声音
        public static final String HAS_NEXT_TRACK = "hasNextTrack";
        // 是否有上一个声音
        public static final String HAS_PREV_TRACK = "hasPrevTrack";

        //播放模式
        public static final String TRACK_PLAY_MODE = "trackPlayMode";
        //声音id
        public static final String TRACK_ID = "id";

        //当前播放秒数
        public static final String PLAY_CUR_SECOND = "currentSecond";
        //当前进度
        public static final String PLAY_PERCENT = "percent";


        /**
         * Event Names
         */
        // 事件参数的键
        public static final String EVENT_KEY_DATA = "data";
        /**
         * Together with EVENT_KEY_DATA, this names the fields of an event's argument map.
         */
        public static final String EVENT_KEY_TYPE = "type";
        /**
         * 开始播放
         */
        public static final String EVENT_DID_PLAYING = "XMTrackPlayerDidPlaying";
        /**
         * 暂停
         */
        public static final String EVENT_DID_PLAYPAUSE = "XMTrackPlayerDidPaused";
        /**
         * 播放完毕
         */
        public static final String EVENT_DID_PLAYEND = "XMTrackPlayerDidEnd";
        /**
         * 停止播放
         */
        public static final String EVENT_DID_PLAYSTOP = "XMTrackPlayerDidStopped";
        /**
         * 播放进度改变
         */
        public static final String EVENT_KEY_TRACK = "track";
        /**
         * Event name for playback progress. The documentation comment above EVENT_KEY_TRACK
         * describes this event.
         */
        public static final String EVENT_PLAY_PROGRESS = "XMTrackPlayNotifyProcess";
        // 即将播放
        public static final String EVENT_WILL_PLAYING = "XMTrackPlayerWillPlaying";


        /**
         * Event names for cache progress, for reaching the end of the playlist, and for a pause
         * caused by bad network.
         */
        public static final String EVENT_PLAY_CACHE_PROGRESS = "XMTrackPlayNotifyCacheProcess";
        public static final String EVENT_PLAY_LIST_END = "XMTrackPlayerDidPlaylistEnd";
        /**
         * The value spells out the cause, a pause forced by a bad network, in the event name
         * itself.
         */
        public static final String EVENT_PLAYER_PAUSE_WITHNETWORK = "XMTrackPlayerDidPausePlayForBadNetwork";

        //播放失败
        public static final String EVENT_FAILED_PLAYTRACK = "XMTrackPlayerDidFailedToPlayTrack";
        //播放失败返回信息，包括error与reason
        public static final String EVENT_KEY_ERROR = "error";
        /**
         * Paired with EVENT_KEY_ERROR in the argument map of a failed-play event.
         */
        public static final String EVENT_KEY_EXPREASON = "exceptionReason";
        /**
         * A separate event name for player errors that carry a type, distinct from
         * EVENT_FAILED_PLAYTRACK.
         */
        public static final String EVENT_PLAYER_ERROR_WITHTYPE = "XMTrackPlayerDidErrorWithType";
    }

    /**
     * Parameter names for content requests. Most values use the snake_case form that the request
     * parameters take.
     */
    public static class Services
    {
        //tracks, Albums, Radios, search相关
        public static final String ID = "id";
        /**
         * Same values as the Authorize keys, so credential handling can share one map.
         */
        public static final String APP_KEY = "appKey";
        public static final String APP_SECRET = "appSecret";

        /**
         * Paging parameters. RNPlayerTools sets PAGE to "1" and sends no COUNT, so only the first
         * page of an album is ever fetched.
         */
        public static final String COUNT = "count"; //返回值的最大数量
        public static final String PAGE = "page"; //请求的页码
        /**
         * A code and a message for an empty list response, kept as a pair.
         */
        public static final String EMPTY_LIST_CODE = "emptyList";
        /**
         * The message that goes with EMPTY_LIST_CODE.
         */
        public static final String EMPTY_LIST_MSG = "response list is null";

        //类别id
        public static final String PARAM_VCATORY_ID = "vcategory_id";
        //标签名称
        public static final String TAG_NAME = "tag_name";
        public static final String CONTAINS_PAID = "contains_paid";
        /**
         * The constant is named RANK_YTPE, but its value is the parameter "rank_type".
         */
        public static final String PARAM_RANK_YTPE = "rank_type";
        //type
        public static final String PARAM_TYPE = "type";
        public static final String TRACK_ID = "track_id";
        public static final String ALBUM_ID = "album_id";
        public static final String CATEGORY_ID = "category_id";
        /**
         * Used as the name stands. Its value is the parameter "aid".
         */
        public static final String AID = "aid";
        public static final String PARAM_SORT = "sort";
        public static final String PARAM_CONTENT_YTPE = "content_type";
        public static final String PARAM_META_ATTR = "metadata_attributes";
        /**
         * Same value as the "ids" literal that RNPlayerTools.playRadio sends to getRadiosByIds.
         */
        public static final String PARAM_IDS = "ids";
        public static final String PARAM_Q = "q";
        /**
         * Its value is the parameter "calc_dimension".
         */
        public static final String PARAM_DEMENSION = "calc_dimension";
        public static final String PARAM_RADIO_COUNT = "radio_count";
        public static final String PARAM_RADIO_ID = "radio_category_id";
        public static final String PARAM_TOP = "top";
        public static final String PARAM_LIKE_COUNT = "like_count";

        //App相关
        //app版本
        public static final String PARAM_APP_VERSION = "app_version";
        //图片缩放
        public static final String PARAM_APP_SCALE = "image_scale";
        //渠道
        public static final String PARAM_CHANNEL = "channel";
        //渠道id
        public static final String APP_CHANNEL_ID = "channelId";
        /**
         * Ranking parameters, sent alongside the paging keys.
         */
        public static final String PARAM_RANK_KEY = "rank_key";
        public static final String PARAM_DISPLAY_COUNT = "display_count";

    }
}
