/*
 * Exposes the SDK's content queries to React Native JavaScript as promise-returning methods of one
 * bridge module. startWithConfigure hands an app key and secret to the CommonRequest singleton.
 * Every other method copies chosen fields from the JavaScript ReadableMap into a string-to-string
 * map. It then calls one static fetch on CommonRequest, or on ServiceTools in one case, with an
 * IDataCallBack that settles the Promise passed in from JavaScript. Those methods share no mutable
 * state with one another; each call's only state is the promise its own anonymous callback
 * captures.
 */
package com.ximalaya.android.platform.react.opensdk;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.ximalaya.android.platform.opensdk.ServiceTools;
import com.ximalaya.android.platform.utils.RNUtils;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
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
import com.ximalaya.ting.android.opensdk.model.word.HotWordList;
import com.ximalaya.ting.android.opensdk.model.word.SuggestWords;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers the class with React Native under NAME, the same constant getName returns, so the
 * annotation and getName stay in step as long as both keep using NAME.
 */
@ReactModule(name = XmServiceModule.NAME)

public class XmServiceModule extends ReactContextBaseJavaModule {
    /**
     * Name under which JavaScript reaches the module; changing it changes the JavaScript-side
     * module name for every method below.
     */
    public static final String NAME = "RN_Services";
    /**
     * Log tag is the simple class name, shared by every Log.e call in the callbacks and parameter
     * checks below.
     */
    private static final String TAG = XmServiceModule.class.getSimpleName();

    /**
     * Passes the context to the base class, which is where startWithConfigure later gets it back
     * through getReactApplicationContext.
     */
    public XmServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Takes no promise, so every early return below is silent: JavaScript gets no result whether
     * configuration ran or was skipped.
     */
    @ReactMethod
    public void startWithConfigure(ReadableMap params) {
        // A null map ends the call before any key is read, so getString is never invoked on null.
        if (null == params) return;
        String appKey = params.getString("appKey");
        String appSecret = params.getString("appSecret");
        // TextUtils.isEmpty is true for both null and "", so an appKey or appSecret that reads as
        // either skips configuration entirely; neither half of the configuration is applied alone.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            return;
        }
        // Both calls go to the object returned by getInstanse(), so the secret and key are set on
        // one shared instance. init receives the application context rather than the React
        // context, and it receives the secret before setAppkey supplies the key.
        CommonRequest.getInstanse().init(getReactApplicationContext().getApplicationContext(), appSecret);
        CommonRequest.getInstanse().setAppkey(appKey);
    }

    /**
     * Takes only a promise and no parameter map, so JavaScript calls it with a single
     * callback-free argument list. The request carries an empty immutable map.
     */
    @ReactMethod
    public void CategoriesList(final Promise promise) {
        // The anonymous callback is the only holder of promise. Each path through it settles the
        // promise once, because the null branch returns right after reject.
        CommonRequest.getCategories(Collections.emptyMap(), new IDataCallBack<CategoryList>() {
            @Override
            public void onSuccess(@Nullable CategoryList categoryList) {
                // A successful call with a null payload is turned into a rejection with code
                // "emptyList", so JavaScript sees a rejection rather than a resolve with null.
                if (null == categoryList) {
                    Log.e(TAG, "onSuccess: CategoryList is null ");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                // The whole CategoryList object goes through RNUtils.createMapFromObject, so
                // JavaScript receives a map rather than an array.
                promise.resolve(RNUtils.createMapFromObject(categoryList));
            }

            @Override
            public void onError(int i, String s) {
                // The SDK's integer error code becomes the rejection code as a string. For
                // example, code 500 with message "x" rejects with ("500", "x").
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Both category_id and type are read without a hasKey check, so callers are expected to always
     * supply them.
     */
    @ReactMethod
    public void getTagsList(ReadableMap map, final Promise promise) {
        Map<String, String> requestParams = new HashMap<>();
        // The integer id is sent as its decimal text; for example, category_id 3 becomes "3".
        requestParams.put("category_id", String.valueOf(map.getInt("category_id")));
        // type is copied unchanged, with no emptiness check, unlike the optional string keys in
        // other methods.
        requestParams.put("type", map.getString("type"));
        CommonRequest.getTags(requestParams, new IDataCallBack<TagList>() {
            @Override
            public void onSuccess(@Nullable TagList tagList) {
                if (null == tagList) {
                    Log.e(TAG, "onSuccess: tagList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(tagList));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Fetches albums for a category, with optional tag, page and count. It is the only list method
     * here that validates its required keys and rejects with "invalidParams" instead of reading
     * them blindly.
     */
    @ReactMethod
    public void getAlbumsList(ReadableMap params, final Promise promise) {
        Map<String, String> requestParams = new HashMap<>();
        // category_id and calc_dimension are both required. When either is unusable, the method
        // logs and rejects before any request is built or sent.
        if (!params.hasKey("category_id")) {
            Log.e(TAG, "getAlbumsList: couldn't find necessary key category_id");
            promise.reject("invalidParams", "missing necessary key category_id");
            return;
        }
        // category_id is checked only with hasKey. calc_dimension below is also checked with
        // isNull, so an explicit null is rejected there but not here.
        requestParams.put("category_id", String.valueOf(params.getInt("category_id")));

        if (!params.hasKey("calc_dimension") || params.isNull("calc_dimension")) {
            Log.e(TAG, "getAlbumsList: couldn't find necessary key cale_dimension");
            promise.reject("invalidParams", "missing necessary key calc_dimension");
            return;
        }
        requestParams.put("calc_dimension", String.valueOf(params.getInt("calc_dimension")));

        // tag_name is forwarded only when present and non-empty, so {"tag_name": ""} sends no tag
        // filter key at all.
        if (params.hasKey("tag_name")) {
            String tagName = params.getString("tag_name");
            if (!TextUtils.isEmpty(tagName)) {
                requestParams.put("tag_name", tagName);
            }
        }
        // A page below 1 is dropped rather than corrected. For example, page 0 or -2 leaves the
        // page key out of the request, while page 3 sends "3".
        if (params.hasKey("page")) {
            int page = params.getInt("page");
            if (page >= 1) {
                requestParams.put("page", String.valueOf(page));
            }
        }
        // count is coerced into 1..200 before sending: 0 or -5 becomes 20, 350 becomes 200, and 50
        // stays 50. When count is absent, no count key is sent and nothing is defaulted.
        if (params.hasKey("count")) {
            int count = params.getInt("count");
            if (count <= 0) {
                count = 20;
            }
            // Caps the value after the non-positive substitution. Because the two steps run in
            // that order, the result always lies between 1 and 200.
            count = count <= 200 ? count : 200;
            requestParams.put("count", String.valueOf(count));
        }
        CommonRequest.getAlbumList(requestParams, new IDataCallBack<AlbumList>() {
            @Override
            public void onSuccess(@Nullable AlbumList albumList) {
                if (null == albumList) {
                    Log.e(TAG, "onSuccess: ALbumList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(albumList));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Despite the album name, this requests the track list of one album through getTracks and
     * resolves with the whole TrackList as a map.
     */
    @ReactMethod
    public void getAlbumsBrowse(ReadableMap param, final Promise promise) {
        Map<String, String> params = new HashMap<>();
        // album_id is the only required key. Without it the method logs and rejects before any
        // request is sent.
        if (!param.hasKey("album_id")) {
            Log.e(TAG, "getAlbumsBrowse: couldn't find necessary key album_id");
            promise.reject("invalidParams", "missing necessary key album_id");
            return;
        }
        // Only album_id is mandatory; sort, page and count are each added only when they pass
        // their checks below.
        params.put("album_id", String.valueOf(param.getInt("album_id")));

        // A sort string is forwarded as given when non-empty; its accepted values are not checked
        // here.
        if (param.hasKey("sort")) {
            String sort = param.getString("sort");
            if (!TextUtils.isEmpty(sort)) {
                params.put("sort", sort);
            }
        }
        if (param.hasKey("page")) {
            int page = param.getInt("page");
            if (page >= 1) {
                params.put("page", String.valueOf(page));
            }
        }
        // Uses the same 1..200 count rule as getAlbumsList; for example, count 1000 is sent as
        // "200".
        if (param.hasKey("count")) {
            int count = param.getInt("count");
            if (count <= 0) {
                count = 20;
            }
            count = count <= 200 ? count : 200;
            params.put("count", String.valueOf(count));
        }
        CommonRequest.getTracks(params, new IDataCallBack<TrackList>() {
            @Override
            public void onSuccess(@Nullable TrackList trackList) {
                if (null == trackList) {
                    Log.e(TAG, "onSuccess: TrackList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(trackList));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * The ids string is passed through untouched: the module neither splits nor validates it, and
     * it is read without a hasKey check.
     */
    @ReactMethod
    public void getAlbumsBatch(ReadableMap param, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("ids", param.getString("ids"));
        CommonRequest.getBatch(map, new IDataCallBack<BatchAlbumList>() {
            @Override
            public void onSuccess(@Nullable BatchAlbumList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: BatchAlbumList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                // Resolves with only the albums list, as an array built by
                // RNUtils.createArrayFromObject, not with the wrapping BatchAlbumList. JavaScript
                // therefore receives a different shape than from getAlbumsUpdateBatch.
                promise.resolve(RNUtils.createArrayFromObject(object.getAlbums()));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Takes the same single ids string as getAlbumsBatch, but calls getUpdateBatch and resolves
     * with the whole UpdateBatchList converted to a map.
     */
    @ReactMethod
    public void getAlbumsUpdateBatch(ReadableMap param, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("ids", param.getString("ids"));
        CommonRequest.getUpdateBatch(map, new IDataCallBack<UpdateBatchList>() {
            @Override
            public void onSuccess(@Nullable UpdateBatchList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: BatchAlbumList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Fetches hot tracks for a category. category_id is read unconditionally, while tag_name, page
     * and count are optional and normalised like getAlbumsList.
     */
    @ReactMethod
    public void getTracksHot(ReadableMap param, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("category_id", String.valueOf(param.getInt("category_id")));
        // An empty tag_name is treated the same as an absent one: no tag_name key is sent.
        if (param.hasKey("tag_name")) {
            String tag_name = param.getString("tag_name");
            if (!TextUtils.isEmpty(tag_name)) {
                map.put("tag_name", tag_name);
            }
        }
        if (param.hasKey("page")) {
            int page = param.getInt("page");
            if (page >= 1) {
                map.put("page", String.valueOf(page));
            }
        }
        // For example, count 0 is sent as "20" and count 201 as "200".
        if (param.hasKey("count")) {
            int count = param.getInt("count");
            if (count <= 0) {
                count = 20;
            }
            count = count <= 200 ? count : 200;
            map.put("count", String.valueOf(count));
        }
        CommonRequest.getHotTracks(map, new IDataCallBack<TrackHotList>() {
            @Override
            public void onSuccess(@Nullable TrackHotList trackHotList) {
                if (null == trackHotList) {
                    Log.e(TAG, "onSuccess: TrackHotList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(trackHotList));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Requests tracks for a caller-built ids string. Unlike getAlbumsBatch, it resolves with the
     * whole BatchTrackList as a map rather than an inner array.
     */
    @ReactMethod
    public void getTracksBatch(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("ids", params.getString("ids"));
        CommonRequest.getBatchTracks(map, new IDataCallBack<BatchTrackList>() {
            @Override
            public void onSuccess(@Nullable BatchTrackList trackList) {
                if (null == trackList) {
                    Log.e(TAG, "onSuccess: BatchTrackList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(trackList));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * track_id and album_id are both read without presence checks; only contains_paid is optional.
     */
    @ReactMethod
    public void getTrackGetLastPlay(ReadableMap param, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("track_id", String.valueOf(param.getInt("track_id")));
        map.put("album_id", String.valueOf(param.getInt("album_id")));
        if (param.hasKey("contains_paid")) {
            // The boolean is sent as the text "true" or "false" produced by String.valueOf.
            map.put("contains_paid", String.valueOf(param.getBoolean("contains_paid")));
        }
        CommonRequest.getLastPlayTracks(map, new IDataCallBack<LastPlayTrackList>() {
            @Override
            public void onSuccess(@Nullable LastPlayTrackList lastPlayTrackList) {
                if (null == lastPlayTrackList) {
                    Log.e(TAG, "onSuccess: LastPlayTrackList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(lastPlayTrackList));
            }

            // Same rejection mapping as the other methods, differing only in the parameter names
            // code and err.
            @Override
            public void onError(int code, String err) {
                promise.reject(String.valueOf(code), err);
            }
        });
    }

    /**
     * Needs only category_id, read unconditionally, and returns the whole MetaDataList as a map.
     */
    @ReactMethod
    public void getMetadataList(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("category_id", String.valueOf(params.getInt("category_id")));
        CommonRequest.getMetadataList(map, new IDataCallBack<MetaDataList>() {
            @Override
            public void onSuccess(@Nullable MetaDataList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: MetaDataList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Every key is optional here, so an empty params map produces an empty request map and the
     * call still goes out.
     */
    @ReactMethod
    public void getMetadataAlbums(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        // The isNull check means an explicit JavaScript null for category_id or calc_dimension is
        // skipped rather than read as an integer.
        if (params.hasKey("category_id") && !params.isNull("category_id")) {
            map.put("category_id", String.valueOf(params.getInt("category_id")));
        }
        if (params.hasKey("calc_dimension") && !params.isNull("calc_dimension")) {
            map.put("calc_dimension", String.valueOf(params.getInt("calc_dimension")));
        }
        // metadata_attributes is copied as an opaque string when non-empty; this module does not
        // parse its format.
        if (params.hasKey("metadata_attributes")) {
            String metadata_attributes = params.getString("metadata_attributes");
            if (!TextUtils.isEmpty(metadata_attributes)) {
                map.put("metadata_attributes", metadata_attributes);
            }
        }
        // Page and count follow the shared rule: for example, page -1 is omitted, and count 0 is
        // sent as "20".
        if (params.hasKey("page")) {
            int page = params.getInt("page");
            if (page >= 1) {
                map.put("page", String.valueOf(page));
            }
        }
        if (params.hasKey("count")) {
            int count = params.getInt("count");
            if (count <= 0) {
                count = 20;
            }
            count = count <= 200 ? count : 200;
            map.put("count", String.valueOf(count));
        }
        // The request goes to getMetadataAlbumList, but the success type is the same AlbumList
        // that getAlbumsList resolves, so both return the same map shape.
        CommonRequest.getMetadataAlbumList(map, new IDataCallBack<AlbumList>() {
            @Override
            public void onSuccess(@Nullable AlbumList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: MetaDataList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Album search: q is read and put without checks, so a null q is stored as a null map value.
     * calc_dimension and category_id need only hasKey to be forwarded.
     */
    @ReactMethod
    public void searchAlbums(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("q", params.getString("q"));
        // Unlike getMetadataAlbums, these optional integers are not guarded by isNull, so only a
        // key that is absent altogether is skipped.
        if (params.hasKey("calc_dimension")) {
            map.put("calc_dimension", String.valueOf(params.getInt("calc_dimension")));
        }
        if (params.hasKey("category_id")) {
            map.put("category_id", String.valueOf(params.getInt("category_id")));
        }
        if (params.hasKey("page")) {
            int page = params.getInt("page");
            if (page >= 1) {
                map.put("page", String.valueOf(page));
            }
        }
        // For example, count 500 is sent as "200", and a missing count sends no key.
        if (params.hasKey("count")) {
            int count = params.getInt("count");
            if (count <= 0) {
                count = 20;
            }
            count = count <= 200 ? count : 200;
            map.put("count", String.valueOf(count));
        }
        CommonRequest.getSearchedAlbums(map, new IDataCallBack<SearchAlbumList>() {
            @Override
            public void onSuccess(@Nullable SearchAlbumList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: SearchAlbumList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Parameter handling matches searchAlbums key for key; only the SDK call, getSearchedTracks,
     * and the result type SearchTrackList differ.
     */
    @ReactMethod
    public void searchTracks(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("q", params.getString("q"));
        if (params.hasKey("calc_dimension")) {
            map.put("calc_dimension", String.valueOf(params.getInt("calc_dimension")));
        }
        if (params.hasKey("category_id")) {
            map.put("category_id", String.valueOf(params.getInt("category_id")));
        }
        if (params.hasKey("page")) {
            int page = params.getInt("page");
            if (page >= 1) {
                map.put("page", String.valueOf(page));
            }
        }
        if (params.hasKey("count")) {
            int count = params.getInt("count");
            if (count <= 0) {
                count = 20;
            }
            count = count <= 200 ? count : 200;
            map.put("count", String.valueOf(count));
        }
        // The result is converted as a whole map, so paging fields carried by SearchTrackList
        // reach JavaScript along with the tracks.
        CommonRequest.getSearchedTracks(map, new IDataCallBack<SearchTrackList>() {
            @Override
            public void onSuccess(@Nullable SearchTrackList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: SearchTrackList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * top is sent as text with no range check; for example, top 10 becomes "10", and 0 or a
     * negative value is forwarded unchanged.
     */
    @ReactMethod
    public void searchHotWords(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("top", String.valueOf(params.getInt("top")));
        CommonRequest.getHotWords(map, new IDataCallBack<HotWordList>() {
            @Override
            public void onSuccess(@Nullable HotWordList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: HotWordList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Sends only q, read unconditionally, and resolves with the whole SuggestWords object as a
     * map.
     */
    @ReactMethod
    public void searchSuggestWords(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("q", params.getString("q"));
        CommonRequest.getSuggestWord(map, new IDataCallBack<SuggestWords>() {
            @Override
            public void onSuccess(@Nullable SuggestWords object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: HotWordList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Radio search in which every key, q included, is optional, so with no keys the request map is
     * empty.
     */
    @ReactMethod
    public void searchRadios(ReadableMap param, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        // q is forwarded only when non-empty here, unlike searchAlbums, where it is always put.
        if (param.hasKey("q")) {
            String q = param.getString("q");
            if (!TextUtils.isEmpty(q)) {
                map.put("q", q);
            }
        }
        // radio_category_id needs only hasKey; its integer is sent as decimal text.
        if (param.hasKey("radio_category_id")) {
            map.put("radio_category_id", String.valueOf(param.getInt("radio_category_id")));
        }
        if (param.hasKey("page")) {
            int page = param.getInt("page");
            if (page >= 1) {
                map.put("page", String.valueOf(page));
            }
        }
        // Same count coercion: -1 becomes "20", 250 becomes "200".
        if (param.hasKey("count")) {
            int count = param.getInt("count");
            if (count <= 0) {
                count = 20;
            }
            count = count <= 200 ? count : 200;
            map.put("count", String.valueOf(count));
        }
        CommonRequest.getSearchedRadios(map, new IDataCallBack<RadioList>() {
            @Override
            public void onSuccess(@Nullable RadioList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: RadioList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Combined search over q with optional paging; q is required in practice because it is read
     * without hasKey.
     */
    @ReactMethod
    public void searchAll(ReadableMap param, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("q", param.getString("q"));
        if (param.hasKey("page")) {
            int page = param.getInt("page");
            if (page >= 1) {
                map.put("page", String.valueOf(page));
            }
        }
        // For example, count 120 passes unchanged as "120".
        if (param.hasKey("count")) {
            int count = param.getInt("count");
            if (count <= 0) {
                count = 20;
            }
            count = count <= 200 ? count : 200;
            map.put("count", String.valueOf(count));
        }
        CommonRequest.getSearchAll(map, new IDataCallBack<SearchAll>() {
            @Override
            public void onSuccess(@Nullable SearchAll object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: SearchAll is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Announcer search: q is read unconditionally, and calc_dimension is forwarded when the key
     * exists.
     */
    @ReactMethod
    public void searchAnnouncers(ReadableMap param, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("q", param.getString("q"));
        if (param.hasKey("calc_dimension")) {
            map.put("calc_dimension", String.valueOf(param.getInt("calc_dimension")));
        }
        if (param.hasKey("page")) {
            int page = param.getInt("page");
            if (page >= 1) {
                map.put("page", String.valueOf(page));
            }
        }
        // The 1..200 count rule applies; count 0 becomes "20".
        if (param.hasKey("count")) {
            int count = param.getInt("count");
            if (count <= 0) {
                count = 20;
            }
            count = count <= 200 ? count : 200;
            map.put("count", String.valueOf(count));
        }
        CommonRequest.getSearchAnnouncers(map, new IDataCallBack<AnnouncerList>() {
            @Override
            public void onSuccess(@Nullable AnnouncerList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: SearchAll is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Looks up albums related to one album_id, with no paging keys, and resolves with the whole
     * RelativeAlbums map.
     */
    @ReactMethod
    public void getAlbumsRelative(ReadableMap param, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("album_id", String.valueOf(param.getInt("album_id")));
        CommonRequest.getRelativeAlbums(map, new IDataCallBack<RelativeAlbums>() {
            @Override
            public void onSuccess(@Nullable RelativeAlbums object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: SearchAll is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Returns the same RelativeAlbums type as getAlbumsRelative, but keyed by track_id through
     * getRelativeAlbumsUseTrackId.
     */
    @ReactMethod
    public void getTracksRelativeAlbum(ReadableMap param, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("track_id", String.valueOf(param.getInt("track_id")));
        CommonRequest.getRelativeAlbumsUseTrackId(map, new IDataCallBack<RelativeAlbums>() {
            @Override
            public void onSuccess(@Nullable RelativeAlbums object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: SearchAll is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * calc_dimension is read unconditionally and page is optional; no count key is ever sent from
     * here.
     */
    @ReactMethod
    public void getAlbumsRecommendDownload(ReadableMap param, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("calc_dimension", String.valueOf(param.getInt("calc_dimension")));
        // For example, page 2 is sent as "2", while page 0 sends no page key.
        if (param.hasKey("page")) {
            int page = param.getInt("page");
            if (page >= 1) {
                map.put("page", String.valueOf(page));
            }
        }
        CommonRequest.getRecommendDownloadList(map, new IDataCallBack<RecommendDownload>() {
            @Override
            public void onSuccess(@Nullable RecommendDownload object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: RecommendDownload is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * like_count is forwarded without any range check when present. Without it the request map is
     * empty.
     */
    @ReactMethod
    public void getAlbumsGuessLike(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        if (params.hasKey("like_count")) {
            map.put("like_count", String.valueOf(params.getInt("like_count")));
        }
        CommonRequest.getGuessLikeAlbum(map, new IDataCallBack<GussLikeAlbumList>() {
            @Override
            public void onSuccess(@Nullable GussLikeAlbumList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: GussLikeAlbumList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                // Resolves with just the inner album list as an array, so JavaScript receives a
                // list and none of GussLikeAlbumList's other fields.
                promise.resolve(RNUtils.createArrayFromObject(object.getAlbumList()));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * The only method routed through ServiceTools instead of CommonRequest. It still uses the
     * GussLikeAlbumList callback type and resolves with the same array shape as
     * getAlbumsGuessLike.
     */
    @ReactMethod
    public void getAlbumsStoryMachineGuessLike(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        if (params.hasKey("like_count")) {
            map.put("like_count", String.valueOf(params.getInt("like_count")));
        }
        // contains_paid is sent as "true" or "false"; category_id, when present, is sent as
        // decimal text.
        if (params.hasKey("contains_paid")) {
            map.put("contains_paid", String.valueOf(params.getBoolean("contains_paid")));
        }
        if (params.hasKey("category_id")) {
            map.put("category_id", String.valueOf(params.getInt("category_id")));
        }
        ServiceTools.getAlbumsStoryMachineGuessLike(map, new IDataCallBack<GussLikeAlbumList>() {
            @Override
            public void onSuccess(@Nullable GussLikeAlbumList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: GussLikeAlbumList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createArrayFromObject(object.getAlbumList()));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * display_count is filtered, not clamped: 1 through 20 is forwarded, while 0 or 25 drops the
     * key entirely instead of becoming 1 or 20.
     */
    @ReactMethod
    public void getDiscoveryRecommendAlbums(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        if (params.hasKey("display_count")) {
            int displayCount = params.getInt("display_count");
            // Both bounds are inclusive, so 20 is sent as "20" and 21 sends nothing.
            if (displayCount >= 1 && displayCount <= 20) {
                map.put("display_count", String.valueOf(displayCount));
            }
        }
        CommonRequest.getDiscoveryRecommendAlbums(map, new IDataCallBack<DiscoveryRecommendAlbumsList>() {
            @Override
            public void onSuccess(@Nullable DiscoveryRecommendAlbumsList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: DiscoveryRecommendAlbumsList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * category_id is read unconditionally; display_count follows the same inclusive 1..20 filter
     * as getDiscoveryRecommendAlbums.
     */
    @ReactMethod
    public void getCategoryRecommendAlbums(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("category_id", String.valueOf(params.getInt("category_id")));
        if (params.hasKey("display_count")) {
            int displayCount = params.getInt("display_count");
            if (displayCount >= 1 && displayCount <= 20) {
                map.put("display_count", String.valueOf(displayCount));
            }
        }
        CommonRequest.getCategoryRecommendAlbums(map, new IDataCallBack<CategoryRecommendAlbumsList>() {
            @Override
            public void onSuccess(@Nullable CategoryRecommendAlbumsList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: CategoryRecommendAlbumsList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * id is read unconditionally. Only getBannerList() of the result is returned, as an array.
     */
    @ReactMethod
    public void getRankBanners(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("id", String.valueOf(params.getInt("id")));
        CommonRequest.getRankBannerList(map, new IDataCallBack<RankBannerList>() {
            @Override
            public void onSuccess(@Nullable RankBannerList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: RankBannerList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createArrayFromObject(object.getBannerList()));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Every key is optional. The string keys need to be present, non-null and non-empty, while
     * image_scale needs only to be present and non-null.
     */
    @ReactMethod
    public void getDiscoveryBanners(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        if (params.hasKey("channel") && !params.isNull("channel")) {
            String channel = params.getString("channel");
            if (!TextUtils.isEmpty(channel)) {
                map.put("channel", channel);
            }
        }
        if (params.hasKey("app_version") && !params.isNull("app_version")) {
            String app_version = params.getString("app_version");
            if (!TextUtils.isEmpty(app_version)) {
                map.put("app_version", app_version);
            }
        }
        // image_scale is sent as an integer's decimal text, with no range check.
        if (params.hasKey("image_scale") && !params.isNull("image_scale")) {
            map.put("image_scale", String.valueOf(params.getInt("image_scale")));
        }
        CommonRequest.getDiscoveryBannerList(map, new IDataCallBack<DiscoveryBannerList>() {
            @Override
            public void onSuccess(@Nullable DiscoveryBannerList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: DiscoveryBannerList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                // JavaScript receives only the banner list as an array, not the wrapping
                // DiscoveryBannerList.
                promise.resolve(RNUtils.createArrayFromObject(object.getBannerList()));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Builds an all-optional request for category banners and resolves with the getBannerV2s()
     * list as an array.
     */
    @ReactMethod
    public void getCategoryBanners(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        if (params.hasKey("category_id") && !params.isNull("category_id")) {
            map.put("category_id", String.valueOf(params.getInt("category_id")));
        }
        // content_type skips the emptiness test the string keys below apply, so an empty string is
        // forwarded as an empty value.
        if (params.hasKey("content_type") && !params.isNull("content_type")) {
            map.put("content_type", params.getString("content_type"));
        }
        if (params.hasKey("channel") && !params.isNull("channel")) {
            String channel = params.getString("channel");
            if (!TextUtils.isEmpty(channel)) {
                map.put("channel", channel);
            }
        }
        if (params.hasKey("app_version") && !params.isNull("app_version")) {
            String app_version = params.getString("app_version");
            if (!TextUtils.isEmpty(app_version)) {
                map.put("app_version", app_version);
            }
        }
        if (params.hasKey("image_scale") && !params.isNull("image_scale")) {
            map.put("image_scale", String.valueOf(params.getInt("image_scale")));
        }
        // The V2 endpoint returns BannerV2List, whose list is read through getBannerV2s rather
        // than getBannerList.
        CommonRequest.getCategoryBannersV2(map, new IDataCallBack<BannerV2List>() {
            @Override
            public void onSuccess(@Nullable BannerV2List bannerV2List) {
                if (bannerV2List == null) {
                    Log.e(TAG, "onSuccess: DiscoveryBannerList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createArrayFromObject(bannerV2List.getBannerV2s()));

            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * rank_type is read without checks and forwarded unchanged; the whole RankList is resolved as
     * a map.
     */
    @ReactMethod
    public void getRankList(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("rank_type", params.getString("rank_type"));
        CommonRequest.getRankList(map, new IDataCallBack<RankList>() {
            @Override
            public void onSuccess(@Nullable RankList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: RankList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * rank_key is read unconditionally and only page is optional; this method sends no count.
     */
    @ReactMethod
    public void getRankAlbum(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("rank_key", params.getString("rank_key"));
        if (params.hasKey("page")) {
            int page = params.getInt("page");
            if (page >= 1) {
                map.put("page", String.valueOf(page));
            }
        }
        // The request goes to getRankAlbumListNew, and the result type is RankAlbumList.
        CommonRequest.getRankAlbumListNew(map, new IDataCallBack<RankAlbumList>() {
            @Override
            public void onSuccess(@Nullable RankAlbumList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: RankAlbumList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Mirrors getRankAlbum's inputs, rank_key plus an optional page of at least 1, but fetches
     * RankTrackList through getRankTrackList.
     */
    @ReactMethod
    public void getRankTrack(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("rank_key", params.getString("rank_key"));
        if (params.hasKey("page")) {
            int page = params.getInt("page");
            if (page >= 1) {
                map.put("page", String.valueOf(page));
            }
        }
        CommonRequest.getRankTrackList(map, new IDataCallBack<RankTrackList>() {
            @Override
            public void onSuccess(@Nullable RankTrackList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: RankTrackList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * radio_count is sent as decimal text with no range check; for example, 5 becomes "5".
     */
    @ReactMethod
    public void getRankRadio(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("radio_count", String.valueOf(params.getInt("radio_count")));
        // Shares RadioList with searchRadios, so both methods resolve with the same map shape.
        CommonRequest.getRankRadios(map, new IDataCallBack<RadioList>() {
            @Override
            public void onSuccess(@Nullable RadioList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: RadioList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Like CategoriesList, it takes no parameter map and sends an empty immutable map.
     */
    @ReactMethod
    public void getAnnouncerCategory(final Promise promise) {
        CommonRequest.getAnnouncerCategoryList(Collections.emptyMap(), new IDataCallBack<AnnouncerCategoryList>() {
            @Override
            public void onSuccess(@Nullable AnnouncerCategoryList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: AnnouncerCategoryList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * vcategory_id and calc_dimension are both read without hasKey, so callers must provide both;
     * page and count are optional.
     */
    @ReactMethod
    public void getAnnouncerList(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("vcategory_id", String.valueOf(params.getInt("vcategory_id")));
        map.put("calc_dimension", String.valueOf(params.getInt("calc_dimension")));
        if (params.hasKey("page")) {
            int page = params.getInt("page");
            if (page >= 1) {
                map.put("page", String.valueOf(page));
            }
        }
        // For example, count -3 is sent as "20" and count 200 as "200".
        if (params.hasKey("count")) {
            int count = params.getInt("count");
            if (count <= 0) {
                count = 20;
            }
            count = count <= 200 ? count : 200;
            map.put("count", String.valueOf(count));
        }
        CommonRequest.getAnnouncerList(map, new IDataCallBack<AnnouncerList>() {
            @Override
            public void onSuccess(@Nullable AnnouncerList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: AnnouncerList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * ids is forwarded untouched, and the result is reduced to getAnnouncers() as an array.
     */
    @ReactMethod
    public void getAnnouncersBatch(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("ids", params.getString("ids"));
        CommonRequest.getAnnouncersBatch(map, new IDataCallBack<AnnouncerListByIds>() {
            @Override
            public void onSuccess(@Nullable AnnouncerListByIds object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: AnnouncerListByIds is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createArrayFromObject(object.getAnnouncers()));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * aid is read unconditionally as an integer; page and count are optional and normalised.
     */
    @ReactMethod
    public void getAlbumsByAnnouncer(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("aid", String.valueOf(params.getInt("aid")));
        if (params.hasKey("page")) {
            int page = params.getInt("page");
            if (page >= 1) {
                map.put("page", String.valueOf(page));
            }
        }
        // count 999 is sent as "200", the cap shared with every other count in this module.
        if (params.hasKey("count")) {
            int count = params.getInt("count");
            if (count <= 0) {
                count = 20;
            }
            count = count <= 200 ? count : 200;
            map.put("count", String.valueOf(count));
        }
        CommonRequest.getAlbumsByAnnouncer(map, new IDataCallBack<AlbumList>() {
            @Override
            public void onSuccess(@Nullable AlbumList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: AlbumList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }

    /**
     * Takes the same inputs as getAlbumsByAnnouncer, but fetches tracks and resolves with the
     * whole AnnouncerTrackList as a map.
     */
    @ReactMethod
    public void getTracksByAnnouncer(ReadableMap params, final Promise promise) {
        Map<String, String> map = new HashMap<>();
        map.put("aid", String.valueOf(params.getInt("aid")));
        if (params.hasKey("page")) {
            int page = params.getInt("page");
            if (page >= 1) {
                map.put("page", String.valueOf(page));
            }
        }
        // Same count coercion: non-positive values become 20, and values above 200 become 200.
        if (params.hasKey("count")) {
            int count = params.getInt("count");
            if (count <= 0) {
                count = 20;
            }
            count = count <= 200 ? count : 200;
            map.put("count", String.valueOf(count));
        }
        CommonRequest.getTracksByAnnouncer(map, new IDataCallBack<AnnouncerTrackList>() {
            @Override
            public void onSuccess(@Nullable AnnouncerTrackList object) {
                if (null == object) {
                    Log.e(TAG, "onSuccess: AnnouncerTrackList is null");
                    promise.reject("emptyList", "response list is null");
                    return;
                }
                promise.resolve(RNUtils.createMapFromObject(object));
            }

            @Override
            public void onError(int i, String s) {
                promise.reject(String.valueOf(i), s);
            }
        });
    }
}
