/*
 * Sends every API call through one path. A public getter passes its URL and a ModelParser to
 * baseGetRequest, or simpleLogin posts a form. send checks that init and setAppkey have run, and
 * build signs the parameters with signedParams and sign. OkHttp's enqueue then calls deliver,
 * which reads the body, looks for an error object and either reports it, retries after a token
 * refresh, or parses the model. The singleton holds the shared context, app key, secret and token
 * listener.
 */
package com.ximalaya.ting.android.opensdk.datatrasfer;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;
import com.ximalaya.ting.android.opensdk.httputil.BaseResponse;
import com.ximalaya.ting.android.opensdk.httputil.XimalayaException;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.album.AnnouncerListByIds;
import com.ximalaya.ting.android.opensdk.model.album.BatchAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.CategoryRecommendAlbumsList;
import com.ximalaya.ting.android.opensdk.model.album.DiscoveryRecommendAlbumsList;
import com.ximalaya.ting.android.opensdk.model.album.GussLikeAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.RelativeAlbums;
import com.ximalaya.ting.android.opensdk.model.album.SearchAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.UpdateBatchList;
import com.ximalaya.ting.android.opensdk.model.announcer.AnnouncerCategoryList;
import com.ximalaya.ting.android.opensdk.model.announcer.AnnouncerList;
import com.ximalaya.ting.android.opensdk.model.banner.BannerV2List;
import com.ximalaya.ting.android.opensdk.model.banner.DiscoveryBannerList;
import com.ximalaya.ting.android.opensdk.model.banner.RankBannerList;
import com.ximalaya.ting.android.opensdk.model.category.CategoryList;
import com.ximalaya.ting.android.opensdk.model.download.RecommendDownload;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioList;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioListById;
import com.ximalaya.ting.android.opensdk.model.live.schedule.ScheduleList;
import com.ximalaya.ting.android.opensdk.model.metadata.MetaDataList;
import com.ximalaya.ting.android.opensdk.model.ranks.RankAlbumList;
import com.ximalaya.ting.android.opensdk.model.ranks.RankList;
import com.ximalaya.ting.android.opensdk.model.ranks.RankTrackList;
import com.ximalaya.ting.android.opensdk.model.search.SearchAll;
import com.ximalaya.ting.android.opensdk.model.tag.TagList;
import com.ximalaya.ting.android.opensdk.model.track.AnnouncerTrackList;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.LastPlayTrackList;
import com.ximalaya.ting.android.opensdk.model.track.SearchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.TrackHotList;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.model.user.XmBaseUserInfo;
import com.ximalaya.ting.android.opensdk.model.user.XmUserInfo;
import com.ximalaya.ting.android.opensdk.model.word.HotWordList;
import com.ximalaya.ting.android.opensdk.model.word.SuggestWords;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;
import com.ximalaya.ting.android.player.MD5;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The open platform's HTTP API. Each call adds the common parameters (app key, device, package,
 * SDK version, the user's access token when there is one) and the signature ({@code sig}: MD5 of
 * the sorted {@code k=v&...} string followed by the app secret), sends the request and hands the
 * parsed model, or the server's error, to the callback on an HTTP thread. An answer saying the
 * access token is no longer valid asks the ITokenStateChange for a new one and sends the request
 * again once.
 */
public class CommonRequest {
    /**
     * The preferences key under which getDeviceId keeps the id it generates.
     */
    private static final String DEVICE_ID_PREF = "device_id_pref";
    /**
     * A double-checked singleton. volatile makes the instance built under the lock visible to
     * other threads.
     */
    private static volatile CommonRequest sInstance;

    /**
     * The application context from init. It is null until then, which makes ready false and leaves
     * AccessTokenManager without preferences.
     */
    private Context mContext;
    private String mAppKey;
    private String mAppSecret;
    /**
     * When this is null, an invalid-token answer goes to the callback as it is, with no refresh
     * and no tokenLosted.
     */
    private ITokenStateChange mTokenStateChange;

    /**
     * Told when the access token stops working; a refresh that succeeds stores the new token in
     * AccessTokenManager and returns true.
     */
    public interface ITokenStateChange {
        /**
         * Called from deliver when a refresh was not tried or failed, or when the resent request's
         * token is still invalid.
         */
        void tokenLosted();

        /**
         * Called on OkHttp's callback thread, and deliver waits for its answer. A true answer
         * makes deliver sign and send the request once more, using the token it now reads.
         */
        boolean getTokenByRefreshSync();

        boolean getTokenByRefreshAsync();
    }

    /**
     * Builds the model from an answer's body.
     */
    public interface IRequestCallBack<T> {
        /**
         * Any exception thrown here reaches the callback as PARSE_JSON_ERROR, with the exception's
         * message.
         */
        T success(String responseBody) throws Exception;
    }

    /**
     * Never returns null. The instance holds no context until init runs.
     */
    public static CommonRequest getInstanse() {
        if (sInstance == null) {
            synchronized (CommonRequest.class) {
                if (sInstance == null) {
                    sInstance = new CommonRequest();
                }
            }
        }
        return sInstance;
    }

    /**
     * The context must not be null. Only its application context is kept, so an Activity passed in
     * is not retained. Must run before the first request.
     */
    public void init(Context context, String appSecret) {
        mContext = context.getApplicationContext();
        // The secret is used only by sign and is never sent as a parameter.
        mAppSecret = appSecret;
        BaseCall.init(mContext);
    }

    /**
     * Must be set, along with init, before any request. An empty key makes send fail with
     * NOT_INIT.
     */
    public void setAppkey(String appKey) {
        mAppKey = appKey;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    /**
     * Null before init. AccessTokenManager reads it on every preference access.
     */
    public Context getContext() {
        return mContext;
    }

    public void setITokenStateChange(ITokenStateChange tokenStateChange) {
        mTokenStateChange = tokenStateChange;
    }

    public ITokenStateChange getITokenStateChange() {
        return mTokenStateChange;
    }

    /**
     * This device's id for the platform: made once and kept in the SDK's preferences.
     */
    public String getDeviceId() {
        // Needs init to have set the context. A first call stores the 32 hex characters of a
        // dash-free UUID, and every later call reads them back.
        SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance(mContext);
        String id = prefs.getString(DEVICE_ID_PREF);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.saveString(DEVICE_ID_PREF, id);
        }
        return id;
    }

    /**
     * The request's own parameters with the common ones and the signature.
     */
    Map<String, String> signedParams(Map<String, String> specificParams) {
        // A TreeMap keeps keys in ascending order, which is the order sign strings them in. Caller
        // entries with a null key or value are dropped.
        TreeMap<String, String> params = new TreeMap<>();
        if (specificParams != null) {
            for (Map.Entry<String, String> e : specificParams.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    params.put(e.getKey(), e.getValue());
                }
            }
        }
        // The common parameters are put after the caller's, so a caller entry with the same key is
        // overwritten.
        params.put(DTransferConstants.APPKEY, mAppKey);
        params.put(DTransferConstants.CLIENT_OS_TYPE, String.valueOf(DTransferConstants.CLIENT_OS_TYPE_VALUE));
        params.put(DTransferConstants.DEVICE_ID, getDeviceId());
        params.put(DTransferConstants.PACKID, mContext.getPackageName());
        params.put(DTransferConstants.SDK_VERSION, DTransferConstants.SDK_VERSION_NO_V);
        // Read on every build, so a token refreshed through ITokenStateChange is in the resent
        // request.
        String token = AccessTokenManager.getInstanse().getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            params.put(DTransferConstants.ACCESS_TOKEN, token);
        }
        // Signed last, over every other entry. A caller's own sig entry was skipped by sign and is
        // replaced here.
        params.put(DTransferConstants.SIGNATURE, sign(params, mAppSecret));
        return params;
    }

    /**
     * Joins the entries in the map's iteration order as k=v pairs separated by &, appends the
     * secret and hashes the result with MD5. Values are not URL-encoded. For example, {a=1, b=2}
     * with secret s hashes "a=1&b=2s". The map must iterate in key order, as the TreeMap from
     * signedParams does.
     */
    public static String sign(Map<String, String> sortedParams, String appSecret) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sortedParams.entrySet()) {
            if (DTransferConstants.SIGNATURE.equals(e.getKey())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return MD5.md5(sb.append(appSecret).toString());
    }

    /**
     * All three must be present. send checks this before building any request.
     */
    private boolean ready() {
        return mContext != null && !TextUtils.isEmpty(mAppKey) && !TextUtils.isEmpty(mAppSecret);
    }

    /**
     * The GET entry point used by every getter below. The callback gets either the model from
     * parser or an error code.
     */
    public static <T> void baseGetRequest(final String url, final Map<String, String> specificParams,
                                          final IDataCallBack<T> callback, final IRequestCallBack<T> parser) {
        send(false, url, specificParams, callback, parser);
    }

    /**
     * Exchanges a single-sign-on code (the map's {@code sso_code}, with its {@code redirect_uri})
     * for the user's token; the callback gets the answer's body.
     */
    public static void simpleLogin(HashMap<String, String> specificParams, IDataCallBack<String> callback) {
        // POSTs a form rather than sending a GET, and passes the raw body through as the model, so
        // the callback parses the token answer itself.
        send(true, DTransferConstants.SIMPLE_LOGIN, specificParams, callback, new IRequestCallBack<String>() {
            @Override
            public String success(String responseBody) {
                return responseBody;
            }
        });
    }

    private static <T> void send(final boolean post, final String url, final Map<String, String> specificParams,
                                 final IDataCallBack<T> callback, final IRequestCallBack<T> parser) {
        final CommonRequest request = getInstanse();
        // When not ready, the callback is told on the caller's thread and nothing is sent.
        if (!request.ready()) {
            if (callback != null) {
                callback.onError(XimalayaException.NOT_INIT, "CommonRequest is not initialised: app key, secret or context missing");
            }
            return;
        }
        // enqueue returns at once. The callbacks below run on OkHttp's thread, not the caller's.
        BaseCall.getInstanse().getOkHttpClient(null).newCall(request.build(post, url, specificParams)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure or cancel gives HTTP_REQUEST_ERROR with the exception's
                // message, or "null" when it has none.
                if (callback != null) {
                    callback.onError(XimalayaException.HTTP_REQUEST_ERROR, String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // mayRefresh true allows the single token refresh and resend. An IOException
                    // from reading the body, or from that resend, is reported as
                    // HTTP_REQUEST_ERROR.
                    request.deliver(response, true, post, url, specificParams, callback, parser);
                } catch (IOException e) {
                    if (callback != null) {
                        callback.onError(XimalayaException.HTTP_REQUEST_ERROR, String.valueOf(e.getMessage()));
                    }
                }
            }
        });
    }

    /**
     * Signing happens here on each build, so a resend is signed anew. POST puts every parameter in
     * a form body, while GET adds them as query parameters that HttpUrl encodes. The url must
     * parse as an http or https URL.
     */
    private Request build(boolean post, String url, Map<String, String> specificParams) {
        Map<String, String> params = signedParams(specificParams);
        if (post) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                form.add(e.getKey(), e.getValue());
            }
            return new Request.Builder().url(url).post(form.build()).build();
        }
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.addQueryParameter(e.getKey(), e.getValue());
        }
        return new Request.Builder().url(builder.build()).get().build();
    }

    private <T> void deliver(Response response, boolean mayRefresh, boolean post, String url, Map<String, String> specificParams,
                             IDataCallBack<T> callback, IRequestCallBack<T> parser) throws IOException {
        String body;
        try {
            // The body is read in full and the response is closed even when reading throws, so the
            // connection is released before any resend.
            body = response.body() == null ? "" : response.body().string();
        } finally {
            response.close();
        }
        // The error object is checked before the HTTP status, so an answer with error_no reports
        // the server's code even on a non-2xx status.
        JsonObject error = errorOf(body);
        if (error != null) {
            int code = error.get("error_no").getAsInt();
            // Without error_desc, the whole body becomes the message.
            String message = error.has("error_desc") ? error.get("error_desc").getAsString() : body;
            if (code == XimalayaException.TOKEN_INVALID && mTokenStateChange != null) {
                // Only the first answer may refresh. The resend is delivered with mayRefresh
                // false, so at most one extra request is made. For example, if the token is
                // invalid, the refresh succeeds and the resend is still invalid, then tokenLosted
                // runs and the callback gets TOKEN_INVALID.
                if (mayRefresh && mTokenStateChange.getTokenByRefreshSync()) {
                    // execute blocks this OkHttp thread until the resend's answer arrives.
                    Response again = BaseCall.getInstanse().getOkHttpClient(null).newCall(build(post, url, specificParams)).execute();
                    deliver(again, false, post, url, specificParams, callback, parser);
                    return;
                }
                mTokenStateChange.tokenLosted();
            }
            // Any other error_no, or an invalid token with no listener set, goes straight to the
            // callback.
            if (callback != null) {
                callback.onError(code, message);
            }
            return;
        }
        // With no error object and a non-2xx status, the callback gets the HTTP status code and
        // reason phrase.
        if (!response.isSuccessful()) {
            if (callback != null) {
                callback.onError(response.code(), response.message());
            }
            return;
        }
        T model;
        try {
            // Parser exceptions are caught here, but onSuccess is called outside the try. An
            // exception thrown by the callback itself is therefore not turned into
            // PARSE_JSON_ERROR.
            model = parser.success(body);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(XimalayaException.PARSE_JSON_ERROR, String.valueOf(e.getMessage()));
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess(model);
        }
    }

    /**
     * The error object of an answer ({@code error_no}, {@code error_desc}), or null.
     */
    private static JsonObject errorOf(String body) {
        // Gives null for an empty body, for text that is not JSON, for a JSON array or primitive,
        // and for an object without error_no; such answers go on to the status and parse steps.
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject() && element.getAsJsonObject().has("error_no")) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // not JSON: no error object
        }
        return null;
    }

    /**
     * Turns a body into one model class through BaseResponse.getResponseBodyStringToObject. The
     * cast throws ClassCastException if that returns another type, and deliver reports this as a
     * parse error.
     */
    private static class ModelParser<T> implements IRequestCallBack<T> {
        private final Class<T> type;

        ModelParser(Class<T> type) {
            this.type = type;
        }

        @Override
        public T success(String responseBody) throws Exception {
            return type.cast(BaseResponse.getResponseBodyStringToObject(type, responseBody));
        }
    }

    /**
     * Each getter from here on is one GET to a fixed DTransferConstants URL with the caller's
     * parameters, parsed into the named model class. None of them adds parameters of its own.
     */
    public static void getCategories(Map<String, String> specificParams, IDataCallBack<CategoryList> callback) {
        baseGetRequest(DTransferConstants.CATEGORYLIST_URL, specificParams, callback, new ModelParser<CategoryList>(CategoryList.class));
    }

    public static void getTags(Map<String, String> specificParams, IDataCallBack<TagList> callback) {
        baseGetRequest(DTransferConstants.TAGLIST_URL, specificParams, callback, new ModelParser<TagList>(TagList.class));
    }

    /**
     * getAlbumList, getMetadataAlbumList and getAlbumsByAnnouncer all parse into AlbumList and
     * differ only in URL.
     */
    public static void getAlbumList(Map<String, String> specificParams, IDataCallBack<AlbumList> callback) {
        baseGetRequest(DTransferConstants.ALBUMS_LIST, specificParams, callback, new ModelParser<AlbumList>(AlbumList.class));
    }

    public static void getTracks(Map<String, String> specificParams, IDataCallBack<TrackList> callback) {
        baseGetRequest(DTransferConstants.TRACKLIST_URL, specificParams, callback, new ModelParser<TrackList>(TrackList.class));
    }

    public static void getBatch(Map<String, String> specificParams, IDataCallBack<BatchAlbumList> callback) {
        baseGetRequest(DTransferConstants.BATCH_ALBUMLIST_URL, specificParams, callback, new ModelParser<BatchAlbumList>(BatchAlbumList.class));
    }

    public static void getUpdateBatch(Map<String, String> specificParams, IDataCallBack<UpdateBatchList> callback) {
        baseGetRequest(DTransferConstants.UPDATE_BATCH_URL, specificParams, callback, new ModelParser<UpdateBatchList>(UpdateBatchList.class));
    }

    public static void getHotTracks(Map<String, String> specificParams, IDataCallBack<TrackHotList> callback) {
        baseGetRequest(DTransferConstants.TRACKHOTLIST_URL, specificParams, callback, new ModelParser<TrackHotList>(TrackHotList.class));
    }

    public static void getBatchTracks(Map<String, String> specificParams, IDataCallBack<BatchTrackList> callback) {
        baseGetRequest(DTransferConstants.BATCH_TRACKLIST_URL, specificParams, callback, new ModelParser<BatchTrackList>(BatchTrackList.class));
    }

    public static void getLastPlayTracks(Map<String, String> specificParams, IDataCallBack<LastPlayTrackList> callback) {
        baseGetRequest(DTransferConstants.LAST_PLAY_TRACKLIST_URL, specificParams, callback, new ModelParser<LastPlayTrackList>(LastPlayTrackList.class));
    }

    public static void getMetadataList(Map<String, String> specificParams, IDataCallBack<MetaDataList> callback) {
        baseGetRequest(DTransferConstants.METADATA_LIST_URL, specificParams, callback, new ModelParser<MetaDataList>(MetaDataList.class));
    }

    public static void getMetadataAlbumList(Map<String, String> specificParams, IDataCallBack<AlbumList> callback) {
        baseGetRequest(DTransferConstants.METADATA_ALBUMS_URL, specificParams, callback, new ModelParser<AlbumList>(AlbumList.class));
    }

    public static void getSearchedAlbums(Map<String, String> specificParams, IDataCallBack<SearchAlbumList> callback) {
        baseGetRequest(DTransferConstants.SEARCH_ALBUMLIST_URL, specificParams, callback, new ModelParser<SearchAlbumList>(SearchAlbumList.class));
    }

    public static void getSearchedTracks(Map<String, String> specificParams, IDataCallBack<SearchTrackList> callback) {
        baseGetRequest(DTransferConstants.SEARCH_TRACKLIST_URL, specificParams, callback, new ModelParser<SearchTrackList>(SearchTrackList.class));
    }

    public static void getHotWords(Map<String, String> specificParams, IDataCallBack<HotWordList> callback) {
        baseGetRequest(DTransferConstants.SEARCH_HOT_WORDS_URL, specificParams, callback, new ModelParser<HotWordList>(HotWordList.class));
    }

    public static void getSuggestWord(Map<String, String> specificParams, IDataCallBack<SuggestWords> callback) {
        baseGetRequest(DTransferConstants.SEARCH_SUGGEST_WORDS_URL, specificParams, callback, new ModelParser<SuggestWords>(SuggestWords.class));
    }

    /**
     * Radios from search and from ranks share the RadioList model, while getRadiosByIds uses
     * RadioListById instead.
     */
    public static void getSearchedRadios(Map<String, String> specificParams, IDataCallBack<RadioList> callback) {
        baseGetRequest(DTransferConstants.SEARCH_RADIOLIST_URL, specificParams, callback, new ModelParser<RadioList>(RadioList.class));
    }

    public static void getSearchAll(Map<String, String> specificParams, IDataCallBack<SearchAll> callback) {
        baseGetRequest(DTransferConstants.SEARCH_ALL_URL, specificParams, callback, new ModelParser<SearchAll>(SearchAll.class));
    }

    public static void getSearchAnnouncers(Map<String, String> specificParams, IDataCallBack<AnnouncerList> callback) {
        baseGetRequest(DTransferConstants.SEARCH_ANNOUNCERS_URL, specificParams, callback, new ModelParser<AnnouncerList>(AnnouncerList.class));
    }

    /**
     * Both related-album getters return RelativeAlbums, from different URLs.
     */
    public static void getRelativeAlbums(Map<String, String> specificParams, IDataCallBack<RelativeAlbums> callback) {
        baseGetRequest(DTransferConstants.RELATIVE_ALBUMLIST_URL, specificParams, callback, new ModelParser<RelativeAlbums>(RelativeAlbums.class));
    }

    public static void getRelativeAlbumsUseTrackId(Map<String, String> specificParams, IDataCallBack<RelativeAlbums> callback) {
        baseGetRequest(DTransferConstants.RELATIVE_ALBUMLIST_USE_TRACKID_URL, specificParams, callback, new ModelParser<RelativeAlbums>(RelativeAlbums.class));
    }

    public static void getRecommendDownloadList(Map<String, String> specificParams, IDataCallBack<RecommendDownload> callback) {
        baseGetRequest(DTransferConstants.RECOMMEND_DOWNLOAD_URL, specificParams, callback, new ModelParser<RecommendDownload>(RecommendDownload.class));
    }

    public static void getGuessLikeAlbum(Map<String, String> specificParams, IDataCallBack<GussLikeAlbumList> callback) {
        baseGetRequest(DTransferConstants.ALBUM_GUESS_LIKE, specificParams, callback, new ModelParser<GussLikeAlbumList>(GussLikeAlbumList.class));
    }

    public static void getDiscoveryRecommendAlbums(Map<String, String> specificParams, IDataCallBack<DiscoveryRecommendAlbumsList> callback) {
        baseGetRequest(DTransferConstants.ALBUM_DISCOVERY_RECOMMEND, specificParams, callback, new ModelParser<DiscoveryRecommendAlbumsList>(DiscoveryRecommendAlbumsList.class));
    }

    public static void getCategoryRecommendAlbums(Map<String, String> specificParams, IDataCallBack<CategoryRecommendAlbumsList> callback) {
        baseGetRequest(DTransferConstants.ALBUM_CATEGORY_RECOMMEND, specificParams, callback, new ModelParser<CategoryRecommendAlbumsList>(CategoryRecommendAlbumsList.class));
    }

    /**
     * The three banner getters use three models: rank banners, discovery banners and category
     * banners V2 each have their own list class.
     */
    public static void getRankBannerList(Map<String, String> specificParams, IDataCallBack<RankBannerList> callback) {
        baseGetRequest(DTransferConstants.RANK_BANNERLIST_URL, specificParams, callback, new ModelParser<RankBannerList>(RankBannerList.class));
    }

    public static void getDiscoveryBannerList(Map<String, String> specificParams, IDataCallBack<DiscoveryBannerList> callback) {
        baseGetRequest(DTransferConstants.DISCOVERY_BANNERLIST_URL, specificParams, callback, new ModelParser<DiscoveryBannerList>(DiscoveryBannerList.class));
    }

    public static void getCategoryBannersV2(Map<String, String> specificParams, IDataCallBack<BannerV2List> callback) {
        baseGetRequest(DTransferConstants.GET_CATEGORY_BANNERS, specificParams, callback, new ModelParser<BannerV2List>(BannerV2List.class));
    }

    public static void getRankList(Map<String, String> specificParams, IDataCallBack<RankList> callback) {
        baseGetRequest(DTransferConstants.RANKLIST_URL, specificParams, callback, new ModelParser<RankList>(RankList.class));
    }

    public static void getRankAlbumListNew(Map<String, String> specificParams, IDataCallBack<RankAlbumList> callback) {
        baseGetRequest(DTransferConstants.RANK_ALBUMLIST_URL, specificParams, callback, new ModelParser<RankAlbumList>(RankAlbumList.class));
    }

    public static void getRankTrackList(Map<String, String> specificParams, IDataCallBack<RankTrackList> callback) {
        baseGetRequest(DTransferConstants.RANK_TRACKLIST_URL, specificParams, callback, new ModelParser<RankTrackList>(RankTrackList.class));
    }

    public static void getRankRadios(Map<String, String> specificParams, IDataCallBack<RadioList> callback) {
        baseGetRequest(DTransferConstants.RANKS_RADIOLIST_URL, specificParams, callback, new ModelParser<RadioList>(RadioList.class));
    }

    public static void getAnnouncerCategoryList(Map<String, String> specificParams, IDataCallBack<AnnouncerCategoryList> callback) {
        baseGetRequest(DTransferConstants.ANNOUNCER_CATEGORY, specificParams, callback, new ModelParser<AnnouncerCategoryList>(AnnouncerCategoryList.class));
    }

    public static void getAnnouncerList(Map<String, String> specificParams, IDataCallBack<AnnouncerList> callback) {
        baseGetRequest(DTransferConstants.ANNOUNCER_LIST, specificParams, callback, new ModelParser<AnnouncerList>(AnnouncerList.class));
    }

    /**
     * Unlike getAnnouncerList, this parses into AnnouncerListByIds.
     */
    public static void getAnnouncersBatch(Map<String, String> specificParams, IDataCallBack<AnnouncerListByIds> callback) {
        baseGetRequest(DTransferConstants.BATCH_ANNOUNCERS_URL, specificParams, callback, new ModelParser<AnnouncerListByIds>(AnnouncerListByIds.class));
    }

    public static void getAlbumsByAnnouncer(Map<String, String> specificParams, IDataCallBack<AlbumList> callback) {
        baseGetRequest(DTransferConstants.ALBUM_BY_ANNOUNCER, specificParams, callback, new ModelParser<AlbumList>(AlbumList.class));
    }

    public static void getTracksByAnnouncer(Map<String, String> specificParams, IDataCallBack<AnnouncerTrackList> callback) {
        baseGetRequest(DTransferConstants.GET_TRACKS_BY_ANNOUNCER, specificParams, callback, new ModelParser<AnnouncerTrackList>(AnnouncerTrackList.class));
    }

    public static void getSchedules(Map<String, String> specificParams, IDataCallBack<ScheduleList> callback) {
        baseGetRequest(DTransferConstants.LIVE_SCHEDULELIST_URL, specificParams, callback, new ModelParser<ScheduleList>(ScheduleList.class));
    }

    public static void getRadiosByIds(Map<String, String> specificParams, IDataCallBack<RadioListById> callback) {
        baseGetRequest(DTransferConstants.LIVE_GET_RADIOS_BY_IDS, specificParams, callback, new ModelParser<RadioListById>(RadioListById.class));
    }

    /**
     * The two user-info getters differ in URL and model. As with every call, signedParams adds the
     * stored access token when there is one.
     */
    public static void getBaseUserInfo(Map<String, String> specificParams, IDataCallBack<XmBaseUserInfo> callback) {
        baseGetRequest(DTransferConstants.GET_USER_BASE_INFO, specificParams, callback, new ModelParser<XmBaseUserInfo>(XmBaseUserInfo.class));
    }

    public static void getUserInfo(Map<String, String> specificParams, IDataCallBack<XmUserInfo> callback) {
        baseGetRequest(DTransferConstants.GET_USER_ALL_INFO, specificParams, callback, new ModelParser<XmUserInfo>(XmUserInfo.class));
    }
}
