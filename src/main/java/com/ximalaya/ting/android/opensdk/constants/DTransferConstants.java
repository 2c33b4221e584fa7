/*
 * Central table of endpoint URLs and request parameter names for the SDK. The OAuth root, the
 * gateway root and the payment host each have a release form and a non-release form. The choice
 * between them is made once, when the class is first initialized, from
 * OpensdkEnvironment.isRelease, and every endpoint built on those roots inherits it. The ad,
 * version, collector, play-record and statistics endpoints are fixed strings that ignore the flag.
 * The rest of the class holds query and form key names, a few numeric codes, and two nested
 * holders for weekday and environment ids. Because the derived URLs are computed in the static
 * initializer, OpensdkEnvironment.isRelease must be set before any code first touches this class.
 */
package com.ximalaya.ting.android.opensdk.constants;

public class DTransferConstants {

    /**
     * Copied from OpensdkEnvironment.isRelease during class initialization; the trailing || false
     * leaves the value unchanged. The field is not final, but reassigning it later does not affect
     * the URL constants below, which were already built from the value read here.
     */
    public static boolean isRelease = OpensdkEnvironment.isRelease || false;

    /**
     * Version without the leading letter. It is public and non-final, yet SDK_VERSION_VALUE is
     * computed from it only once, so a later assignment here leaves SDK_VERSION_VALUE as it was.
     */
    public static String SDK_VERSION_NO_V = "6.2.11";
    /**
     * Prefixes the bare version with v, so 6.2.11 becomes v6.2.11. Because the right side reads a
     * non-final field, this is not a compile-time constant: it is resolved at class initialization
     * rather than inlined into callers.
     */
    public static final String SDK_VERSION_VALUE = "v" + SDK_VERSION_NO_V;

    /**
     * Root for the OAuth endpoints. When isRelease is true it uses the https release host;
     * otherwise it uses the plain-http test host with a different path. ACCESS_TOKEN_URL,
     * QRCODE_URL, SECURE_ACCESS_TOKEN_URL, GET_THIRD_LOGIN and SIMPLE_LOGIN all append to it.
     */
    public static final String BASE_OAUTH2_URL = isRelease ? "https://api.ximalaya.com/oauth2" : "http://api.test.ximalaya.com/oauth2-auth-app";
    public static final String ACCESS_TOKEN_URL = BASE_OAUTH2_URL + "/access_token";
    /**
     * Intermediate root: GET_GENERATE_QRCODE and GET_PAUTH_AUTHORIZE are appended to this, so they
     * end up two path segments below the OAuth root.
     */
    public static final String QRCODE_URL = BASE_OAUTH2_URL + "/qrcode";
    public static final String SECURE_ACCESS_TOKEN_URL = BASE_OAUTH2_URL + "/secure_access_token";

    /**
     * Gateway root for the content, search, live, user and column endpoints, and for the
     * paid-catalog endpoints through PAID_PATH. Both branches share the same protocol and path and
     * differ only in host, so flipping isRelease keeps every relative path identical.
     */
    public static final String BASE_URL = isRelease ? "http://api.ximalaya.com/openapi-gateway-app" : "http://api.test.ximalaya.com/openapi-gateway-app";
    // 专辑
    public static final String CATEGORYLIST_URL = BASE_URL + "/categories/list";
    public static final String CUSTOMIZED_CATEGORYLIST_URL = BASE_URL + "/customized/categories";
    public static final String CUSTOMIZED_TRACKLIST_URL = BASE_URL + "/customized/tracks";
    public static final String UPDATE_BATCH_URL = BASE_URL + "/albums/get_update_batch";
    public static final String SEARCH_ALBUMLIST_URL = BASE_URL + "/search/albums";
    public static final String SEARCH_TRACKLIST_URL = BASE_URL + "/search/tracks";
    public static final String SEARCH_RADIOLIST_URL = BASE_URL + "/search/radios";
    /**
     * The v2 search endpoints sit beside the v1 ones, with a /v2 segment inserted after the
     * gateway root. Both forms stay defined, so callers pick a version by choosing the constant.
     */
    public static final String SEARCH_ALBUMS_LIST_URL_V2 = BASE_URL + "/v2/search/albums";
    public static final String SEARCH_TRACKS_LIST_URL_V2 = BASE_URL + "/v2/search/tracks";
    public static final String SEARCH_ANNOUNCERS_URL = BASE_URL + "/search/announcers";
    public static final String SEARCH_ALL_URL = BASE_URL + "/search/all";
    public static final String BATCH_ALBUMLIST_URL = BASE_URL + "/albums/get_batch";
    /**
     * Builds the same URL as GET_ALL_TRACK_IDS further down; both constants reach one endpoint.
     */
    public static final String GET_ALL_TRACK_IDS_IN_ALBUM_URL = BASE_URL + "/albums/get_all_track_ids";
    public static final String BATCH_TRACKLIST_URL = BASE_URL + "/tracks/get_batch";
    public static final String BATCH_ANNOUNCERS_URL = BASE_URL + "/announcers/get_batch";
    public static final String TRACKHOTLIST_URL = BASE_URL + "/tracks/hot";
    public static final String HOTALBUMSLIST_URL = BASE_URL + "/albums/hot";
    public static final String LAST_PLAY_TRACKLIST_URL = BASE_URL + "/tracks/get_last_play_tracks";
    public static final String METADATA_LIST_URL = BASE_URL + "/metadata/list";
    public static final String METADATA_ALBUMS_URL = BASE_URL + "/metadata/albums";
    public static final String TRACKLIST_URL = BASE_URL + "/albums/browse";
    public static final String SEARCH_HOT_WORDS_URL = BASE_URL + "/search/hot_words";
    public static final String SEARCH_SUGGEST_WORDS_URL = BASE_URL + "/search/suggest_words";
    public static final String DISCOVERY_BANNERLIST_URL = BASE_URL + "/banners/discovery_banners";
    public static final String CATEGORY_BANNERLIST_URL = BASE_URL + "/banners/category_banners";
    public static final String RANK_BANNERLIST_URL = BASE_URL + "/banners/rank_banners";
    public static final String ALL_ALBUMLIST_URL = BASE_URL + "/albums/get_all";
    public static final String COLUMANLIST_URL = BASE_URL + "/column/quality_list";
    public static final String COLUMAN_DETAIL_URL = BASE_URL + "/column/detail";
    /**
     * The rank index and rank album lists use v3 paths, while the rank track and radio lists below
     * use unversioned paths. The four rank constants therefore do not share one prefix.
     */
    public static final String RANKLIST_URL = BASE_URL + "/v3/ranks/index_list";
    public static final String RANK_ALBUMLIST_URL = BASE_URL + "/v3/ranks/albums";
    public static final String RANK_TRACKLIST_URL = BASE_URL + "/ranks/tracks";
    public static final String RANKS_RADIOLIST_URL = BASE_URL + "/ranks/radios";
    /**
     * There are two routes to related albums, one under the albums path and one under the tracks
     * path, both in the v2 tree.
     */
    public static final String RELATIVE_ALBUMLIST_URL = BASE_URL + "/v2/albums/relative_album";
    public static final String RELATIVE_ALBUMLIST_USE_TRACKID_URL = BASE_URL + "/v2/tracks/relative_album";
    public static final String TAGLIST_URL = BASE_URL + "/tags/list";
    public static final String TAGLIST_URL_V2 = BASE_URL + "/v2/tags/list";
    public static final String HOT_AGGREGATION_URL = BASE_URL + "/v2/albums/hot_aggregation";
    public static final String RECOMMEND_DOWNLOAD_URL = BASE_URL + "/albums/recommend_download";

    // 直播
    public static final String LIVE_PROVINCELIST_URL = BASE_URL + "/live/provinces";
    public static final String LIVE_RADIOLIST_URL = BASE_URL + "/live/radios";
    public static final String LIVE_SCHEDULELIST_URL = BASE_URL + "/live/schedules";
    public static final String LIVE_CITYS_URL = BASE_URL + "/live/cities";
    public static final String LIVE_PROGRAMLIST_URL = BASE_URL + "/live/get_playing_program";

    public static final String RECOMMEND_COLLECT = BASE_URL + "/albums/recommend_collect";
    public static final String BANNERS_GET_CONTENT_LIST = BASE_URL + "/banners/get_content_list";
    public static final String LIVE_GET_RADIOS_BY_IDS = BASE_URL + "/live/get_radios_by_ids";
    public static final String ALBUM_GUESS_LIKE = BASE_URL + "/v2/albums/guess_like";
    public static final String ALBUM_DISCOVERY_RECOMMEND = BASE_URL + "/albums/discovery_recommend_albums";
    public static final String ALBUM_CATEGORY_RECOMMEND = BASE_URL + "/albums/category_recommend_albums";
    public static final String ALBUM_BY_ANNOUNCER = BASE_URL + "/announcers/albums";


    /**
     * The cold-boot endpoints for genres, sub-genres, tags, tag submission and detail share the
     * /coldboot segment. COLDBOOT_GENRE and the similar names further down are parameter keys, not
     * URLs.
     */
    public static final String COLD_BOOT_GENRE = BASE_URL + "/coldboot/genres";

    public static final String COLD_BOOT_SUBGENRE = BASE_URL + "/coldboot/sub_genres";

    public static final String ALBUMS_LIST = BASE_URL + "/albums/list";

    /**
     * v2 counterpart of ALBUMS_LIST under the same gateway root; both remain defined.
     */
    public static final String ALBUMS_LIST_V2 = BASE_URL + "/v2/albums/list";

    public static final String ANNOUNCER_CATEGORY = BASE_URL + "/announcers/categories";

    public static final String ANNOUNCER_LIST = BASE_URL + "/announcers/list";

    public static final String COLD_BOOT_TAG = BASE_URL + "/coldboot/tags";
    public static final String COLD_BOOT_SUBMIT_TAG = BASE_URL + "/coldboot/submit_tags";
    public static final String COLD_BOOT_DETAIL = BASE_URL + "/coldboot/detail";
    public static final String GET_RADIOS_BY_CITY = BASE_URL + "/live/get_radios_by_city";
    public static final String GET_ALL_TRACK_IDS = BASE_URL + "/albums/get_all_track_ids";
    /**
     * v2 counterpart of CATEGORY_BANNERLIST_URL; both remain defined.
     */
    public static final String GET_CATEGORY_BANNERS = BASE_URL + "/v2/banners/category_banners";

    public static final String RADIO_CATEGORE = BASE_URL + "/live/radio_categories";
    public static final String GET_RADIOS_BY_CATEGORE = BASE_URL + "/live/get_radios_by_category";
    public static final String GET_TRACKS_BY_ANNOUNCER = BASE_URL + "/announcers/tracks";

    //专辑栏目
    public static final String GET_ALBUM_COLUMNS = BASE_URL + "/v2/customized/album_columns";
    //声音栏目
    public static final String GET_TRACK_COLUMNS = BASE_URL + "/v2/customized/track_columns";
    //专辑栏目详情
    public static final String GET_ALBUM_COLUMN_DETAIL = BASE_URL + "/v2/customized/album_column_detail";
    /**
     * Track-column counterpart of GET_ALBUM_COLUMN_DETAIL; both use the v2 customized prefix.
     */
    public static final String GET_TRACK_COLUMN_DETAIL = BASE_URL + "/v2/customized/track_column_detail";

    //搜索定制声音
    public static final String SEARCH_CUSTOMIZED_TRACKS = BASE_URL + "/customized/search_tracks";
    //定制声音详情
    public static final String CUSTOMIZED_TRACK_DETAIL = BASE_URL + "/customized/track_detail";
    //搜索定制专辑或栏目
    public static final String CUSTOMIZED_SEARCH_ALBUMS_OR_TRACK_COLUMNS = BASE_URL + "/customized/search_albums_or_track_columns";


    // 用户相关
    public static final String GET_HISTORY_BY_UID = BASE_URL + "/play_history/get_by_uid"; // 获取指定用户user_id下的所有历史记录
    public static final String UPLOAD_HISTORY = BASE_URL + "/play_history/upload"; // 上传历史记录
    public static final String BATCH_UPLOAD_HISTORY = BASE_URL + "/play_history/batch_upload"; // 批量上传历史
    public static final String BATCH_DELE_HISTORY = BASE_URL + "/play_history/batch_delete"; // 批量删除历史

    public static final String GET_ALBUM_BY_UID = BASE_URL + "/subscribe/get_albums_by_uid"; // 获取用户订阅的专辑
    public static final String ADD_OR_DELETE_SUBSCRIBE = BASE_URL + "/subscribe/add_or_delete"; // 添加或删除订阅专辑
    public static final String BATCH_ADD_SUBSCRIBE = BASE_URL + "/subscribe/batch_add"; // 专辑/声音 批量进行订阅

    // 第三方授权
    public static final String GET_GENERATE_QRCODE = QRCODE_URL + "/generate"; // 生成授权码二维码
    public static final String GET_PAUTH_AUTHORIZE = QRCODE_URL + "/authorize"; // 第三方授权扫描二维码后授权

    public static final String GET_THIRD_LOGIN = BASE_OAUTH2_URL + "/exchange_access_token";// 通过第三方 token 换取 access_token
    /**
     * Ends in the same segment as GET_PAUTH_AUTHORIZE but sits directly under the OAuth root
     * rather than under the qrcode segment, so the two are distinct URLs.
     */
    public static final String SIMPLE_LOGIN = BASE_OAUTH2_URL + "/authorize";


    public static final String GET_USER_BASE_INFO = BASE_URL + "/profile/user_info";  // 获取指定用户数据
    public static final String GET_USER_ALL_INFO = BASE_URL + "/profile/persona";  // 获取用户综合数据
    public static final String GET_PLAY_INFO = BASE_URL + "/tracks/get_play_info"; // 获取声音播放信息
    /**
     * Paired with GET_ENCRYPT_EXCHANGE_PATH, which holds the same path without the gateway root.
     */
    public static final String GET_ENCRYPT_EXCHANGE = BASE_URL + "/encrypt/exchange";

    /**
     * 付费专辑相关
     */

    public static final String MPAY_HOST = isRelease ? "https://mpay.ximalaya.com/openapi-payfacade-app/open_pay" : "https://mpay.test.ximalaya.com/openapi-payfacade-app/open_pay";
    /**
     * Private base for the paid-catalog lookups. It hangs off the gateway root, not MPAY_HOST, so
     * these endpoints switch hosts together with BASE_URL when isRelease changes.
     */
    private static final String PAID_PATH = BASE_URL + "/open_pay";
    public static final String GET_ALL_PAID_ALBUM = PAID_PATH + "/all_paid_albums";
    public static final String GET_TAGS = PAID_PATH + "/tags";
    public static final String GET_PAID_ALBUM_BY_TAG = PAID_PATH + "/paid_albums_by_tag";
    public static final String GET_PAID_TRACK_BY_ALBUM = PAID_PATH + "/browse_paid_album_tracks";
    public static final String BATCH_GET_PAID_ALBUM = PAID_PATH + "/batch_get_paid_albums";
    public static final String BATCH_GET_PAID_TRACK = PAID_PATH + "/batch_get_paid_tracks";
    public static final String GET_PAID_RANK = PAID_PATH + "/paid_content_ranks";
    public static final String GET_RANK_ALBUMS = PAID_PATH + "/rank_albums";
    public static final String GET_BOUGHT_ALBUMS = PAID_PATH + "/get_bought_albums";
    public static final String GET_ALBUM_BOUGHT_STATUS = PAID_PATH + "/album_bought_status";
    public static final String GET_TRACK_BOUGHT_STATUS = PAID_PATH + "/track_bought_status";
    public static final String SEARCH_PAID_ALBUMS = PAID_PATH + "/search_paid_albums";
    public static final String SEARCH_PAID_TRACKS = PAID_PATH + "/search_paid_tracks";

    /**
     * Play-info, pricing and order calls go to MPAY_HOST instead. Its release and non-release
     * forms both use https, unlike the gateway root.
     */
    public static final String PLAY_TRACK_INFO = MPAY_HOST + "/get_obfuscated_play_info";  // 获取声音播放信息
    public static final String BATCH_PLAY_TRACK_INFO = MPAY_HOST + "/batch_get_obfuscated_play_info";  // 批量获取声音播放信息
    public static final String GET_PAY_INFO = MPAY_HOST + "/get_price_info"; // 获取指定商品价格信息
    public static final String CLIENT_PLACE_ORDER = MPAY_HOST + "/client_place_order";//客户端购买下单
    public static final String GET_PAY_URL = MPAY_HOST + "/get_pay_url"; // 获取 微信 或 支付宝 支付链接
    public static final String CANCLE_ORDER_URL = MPAY_HOST + "/confirm_order"; // 取消订单
    public static final String GET_ORDER_DETAIL = MPAY_HOST + "/get_order_detail"; // 获取订单详情

    // 广告
    public static final String GET_ADVERT = "http://adse.ximalaya.com/soundPatch";

    // 版本
    public static final String VERSION_REGULAR_REL = "http://api.ximalaya.com/version/get_latest_version";


    // 播放流水上报
    public static final String TRACK_SINGLE_RECORD = "http://api.ximalaya.com/openapi-collector-app/track_single_record";
    /**
     * The record-reporting URLs are fixed release-host strings that ignore isRelease.
     * BASE_COLLECTOR_URL below holds their common prefix as a separate string, so editing one does
     * not change the others.
     */
    public static final String TRACK_BATCH_RECORDS = "http://api.ximalaya.com/openapi-collector-app/track_batch_records";
    public static final String LIVE_SINGLE_RECORD = "http://api.ximalaya.com/openapi-collector-app/live_single_record";
    public static final String LIVE_BATCH_RECORDS = "http://api.ximalaya.com/openapi-collector-app/live_batch_records";

    /**
     * Same prefix as the four record URLs above, kept as its own literal rather than being used to
     * build them.
     */
    public static final String BASE_COLLECTOR_URL = "http://api.ximalaya.com/openapi-collector-app";
    /**
     * A fixed host and path, not derived from BASE_URL, so it does not follow isRelease.
     */
    public static final String GENERATE_OTP_URL = "http://api.ximalaya.com/openapi-platformcoorp-authenticate-app/platformcoorp/generate_otp";

    /**
     * Relative path equal to the tail of GET_PLAY_INFO. Code that supplies its own host can append
     * this instead of using the full gateway URL.
     */
    public static final String GET_PLAY_INFO_PATH = "/tracks/get_play_info"; // 获取声音播放信息
    public static final String GET_ENCRYPT_EXCHANGE_PATH = "/encrypt/exchange";
    /**
     * Bare host ending in a slash, so a path appended to it needs no leading slash of its own.
     */
    public static final String PLAY_RECORD = "http://play.ximalaya.com/";

    // 流水
    public static final String XDCS_ONLINE = "http://xdcs-collector.ximalaya.com/api/v1/adRealTime";
    /**
     * Unlike XDCS_ONLINE, which uses the adRealTime path, this keeps the realtime path. Only the
     * offline endpoint has a test-host twin, XDCS_OFFLINE_TEST. Neither one reads isRelease, so
     * choosing between them is left to callers.
     */
    public static final String XDCS_ONLINE_OLD = "http://xdcs-collector.ximalaya.com/api/v1/realtime";
    public static final String XDCS_OFFLINE = "http://xdcs-collector.ximalaya.com/api/v1/offline";
    public static final String XDCS_OFFLINE_TEST = "http://xdcs-collector.test.ximalaya.com/api/v1/offline";
    public static final String XDCS_STATISTICS = "http://xdcs-collector.ximalaya.com/api/v1/statistics";

    public static final int NO_AUTHORIZED_CODE = 726;

    /**
     * Wire names for the OAuth credentials and token response fields; each constant is the key,
     * not the value.
     */
    public static final String APPSECRET = "app_secret";
    public static final String APPKEY = "app_key";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String EXPIRES_IN = "expires_in";
    public static final String TOKEN_TYPE = "token_type";
    public static final String OPEN_ID = "open_id";
    public static final String UID = "uid";

    public static final String API_VERSION = "api_version";
    /**
     * The request signature travels under the short key sig.
     */
    public static final String SIGNATURE = "sig";
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_TYPE = "device_type";
    public static final String IMEI_ID = "imei_id";
    public static final String ALBUM = "album";
    public static final String AID = "aid";
    /**
     * AID and TRACKID use camel case, while ALBUM_ID and TRACK_ID below use snake case. They are
     * distinct strings, so the one chosen must match what the target endpoint reads.
     */
    public static final String TRACKID = "trackId";
    /**
     * The page-size key goes on the wire as count, not page_size.
     */
    public static final String PAGE_SIZE = "count";
    public static final String PAGE = "page";
    public static final String TAG = "tag";
    public static final String TAG_NAME = "tag_name";
    public static final String CATEGORY = "category";
    public static final String CATEGORY_NAME = "category_name";
    public static final String RADIO = "radio";
    public static final String RADIOTYPE = "radio_type";
    public static final String RADIOID = "radio_id";
    public static final String ALBUMID = "albumId";
    public static final String TRACK = "track";
    /**
     * Search text is sent under the single-letter key q.
     */
    public static final String SEARCH_KEY = "q";
    public static final String TRACK_ID = "track_id";
    public static final String DISPLAY_COUNT = "display_count";
    public static final String ID = "id";
    public static final String IMAGE_SCALE = "image_scale";
    public static final String RANK_KEY = "rank_key";
    public static final String RANK_TYPE = "rank_type";
    public static final String CONTENT_TYPE = "content_type";
    public static final String SDK_VERSION = "sdk_version";
    public static final String TOP = "top";
    public static final String CHANNEL = "channel";
    public static final String CALC_DIMENSION = "calc_dimension";
    public static final String VCATEGORY_ID = "vcategory_id";
    public static final String CITY_CODE = "city_code";
    public static final String ALBUM_ID = "album_id";
    public static final String SORT = "sort";
    public static final String SCHEDULE = "schedule";
    public static final String PROGRAM = "program";
    public static final String WEEKDAY = "weekday";
    public static final String PID = "pid";
    public static final String ALBUM_TITLE = "album_title";
    public static final String METADATA_ATTRIBUTES = "metadata_attributes";
    public static final String PRE_PAGE = "pre_page";
    public static final String CATEGORY_ID = "category_id";
    public static final String PROVINCECODE = "province_code";
    public static final String APP_VERSION = "app_version";
    public static final String CONTAINS_PAID = "contains_paid";
    public static final String RADIO_COUNT = "radio_count";
    public static final String ICON_SET_ID = "icon_set_id";
    public static final String PROGRAM_ID = "program_id";
    public static final String PROGRAM_SCHEDULE_ID = "program_schedule_id";
    public static final String PLAYED_SECS = "played_secs";
    public static final String DURATION = "duration";
    public static final String STARTED_AT = "started_at";
    public static final String PLAY_TYPE = "play_type";
    public static final String SHARE_PAY_ORDER_NO = "share_pay_order_no";
    public static final String BANNER_CONTENT_TYPE = "banner_content_type";
    /**
     * All three id-list keys hold the same string, ids. Track, album and radio batch requests
     * therefore send their id lists under one name, and the constants differ only in which one the
     * caller writes.
     */
    public static final String TRACK_IDS = "ids";
    public static final String ALBUM_IDS = "ids";
    public static final String RADIO_IDS = "ids";

    public static final int DEFAULT_PAGE_SIZE = 20;
    /**
     * Both separators wrap one symbol in double underscores and differ only in that middle symbol,
     * so splitting on one leaves any occurrence of the other intact.
     */
    public static final String URL_SEPARATOR = "__&__";
    public static final String IP_HOST_SEPARATOR = "__#__";
    public static final String EP = "ep";

    public static final String PROVINCE = "province";
    public static final String RADIO_CATEGORY_ID = "radio_category_id";
    public static final String LIKE_COUNT = "like_count";
    public static final String LOCAL_IS_ASC = "local_is_asc";

    public static final String COLDBOOT_GENRE = "coldboot_genre";
    public static final String COLDBOOT_SUB_GENRE = "coldboot_sub_genre";
    public static final String COLDBOOT_TAGS = "coldboot_tags";


    public static final String URL = "URL";
    public static final String TYPE = "type";
    public static final String OTP = "otp";


    public static final String  LIVE_RECORDS         = "live_records";
    public static final String  FILE_ID       = "file_id";
    public static final String  PACKID        = "pack_id";
    /**
     * Key and value are paired: CLIENT_OS_TYPE names the field and CLIENT_OS_TYPE_VALUE is the int
     * sent with it.
     */
    public static final String  CLIENT_OS_TYPE="client_os_type";
    public static final int CLIENT_OS_TYPE_VALUE=2;

    public static final String TRACK_RECORDS = "track_records";
    public static final String CUSTOMIZED_TRACKLIST_ID = "customized_tracklist_id";



    public static final String  PUB_KEY              = "c_pub_key";
    public static final String  TRACK_BASE_URL       = "track_base_url";

    public static final String SAMPLE_LENGTH = "sample_length";

    public static final String TOTAL_PAGE                = "total_page";

    /**
     * Short lowercase tags naming request kinds, written without the underscores used by the
     * parameter keys above.
     */
    public static final String BATCHALBUM = "batchalbum";
    public static final String BATCHTRACK = "batchtrack";
    public static final String SEARCHALBUM = "searchalbum";
    public static final String SEARCHTRACK = "searchtrack";
    public static final String TRACKHOT = "trackhot";

    // 付费专辑
    public static final String PAY_DOMAIN = "domain";

    /**
     * Weekday codes from SUNDAY = 0 to SATURDAY = 6, declared out of order. Each is one less than
     * the matching java.util.Calendar DAY_OF_WEEK value; for example, Calendar.MONDAY (2) minus 1
     * gives MONDAY (1). This is a non-static inner class, but its fields are compile-time
     * constants, so DTransferConstants.WeekDay.MONDAY is read without any instance.
     */
    public class WeekDay {
        public static final int FRIDAY = 5;
        public static final int MONDAY = 1;
        public static final int SATURDAY = 6;
        public static final int SUNDAY = 0;
        public static final int THURSDAY = 4;
        public static final int TUESDAY = 2;
        public static final int WEDNESDAY = 3;
    }

    /**
     * Environment ids 1, 2 and 4, each a distinct power of two; 3 is not assigned. As with
     * WeekDay, the constants need no instance of this inner class.
     */
    public class EnvironmentId {
        public static final int DEVELOP = 2;
        public static final int ONLINE = 1;
        public static final int TEST = 4;
    }
}
