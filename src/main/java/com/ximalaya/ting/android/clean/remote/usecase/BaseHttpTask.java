/*
 * Builds the request and response objects shared by this package's HTTP use cases. A
 * request-values subclass makes an OkHttp Request.Builder in getRealReqBuilder: it first lets
 * commonParams rewrite mUri (unless that is switched off), then copies the stored header pairs and
 * sets the URL. Cache keys come from a CacheKeyStruct installed by setCacheTarget, and they are
 * read only when the cache type is RIVAL or NORMAL. ResponseValueDefault reads the whole body once
 * when it is built. clzBody can then turn that text into a requested class with Gson and keep the
 * converted value for later calls.
 */
package com.ximalaya.ting.android.clean.remote.usecase;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ximalaya.ting.android.clean.UseCase;
import com.ximalaya.ting.android.clean.exception.ConvertClzException;
import com.ximalaya.ting.android.clean.local.CacheKeyStruct;
import com.ximalaya.ting.android.clean.local.CacheRepository;
import com.ximalaya.ting.android.clean.local.Injection;
import com.ximalaya.ting.android.clean.remote.RemoteRepository;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.data.http.utils.HttpHeaderHelper;
import com.ximalaya.ting.android.utils.gson.FloatAdapter;
import com.ximalaya.ting.android.utils.gson.IntAdapter;
import com.ximalaya.ting.android.utils.gson.LongAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

/**
 * Every subclass reports results as ResponseValueDefault; the two repositories given to the
 * constructor are the network and cache back ends that subclasses call directly.
 */
public abstract class BaseHttpTask<T extends UseCase.RequestValues> extends UseCase<T, BaseHttpTask.ResponseValueDefault> {

    protected RemoteRepository mRemoteRepository;

    protected CacheRepository mCacheRepository;

    public BaseHttpTask(RemoteRepository remoteRepository, CacheRepository cacheRepository) {
        mRemoteRepository = remoteRepository;
        mCacheRepository = cacheRepository;
    }

    public static abstract class RequestValuesDefault implements RequestValues {
        private final long mCreateTimer;//创建时间

        /**
         * Protected so that a subclass's commonParams can rewrite it before getRealReqBuilder sets
         * the URL.
         */
        protected String mUri;
        private CacheType mCacheType;
        //缓存target作为缓存存放的key
        private String mCacheTarget;
        private Class<?> mResultClz;
        protected List<Pair<String, String>> mHeaders;
        /**
         * Defaults to true, so common parameters are added unless a caller turns them off with
         * withCommonParams(false).
         */
        private boolean withCommonParams = true;
        private CacheKeyStruct mCacheKeyStruct;
        /**
         * Dynamic parameters pile up here across calls, while mAddTarget keeps only the target of
         * the latest accepted call, so all collected entries are reported under that one target.
         */
        private Map<String, String> mAddParamsMap;
        private String mAddTarget;

        /**
         * initHeader runs here, so the Host, Cookie and User-Agent values are derived from the URI
         * as passed in, before commonParams appends anything to it.
         */
        public RequestValuesDefault(String uri) {
            mUri = uri;
            initHeader();
            mCreateTimer = System.currentTimeMillis();
        }

        public RequestValuesDefault(String uri, Class<?> clz) {
            this(uri);
            mResultClz = clz;
        }

        public long getCreateTimer() {
            return mCreateTimer;
        }

        /**
         * Returns this, typed as the request interface, so calls can be chained.
         */
        public RequestValues setCacheType(CacheType cacheType) {
            mCacheType = cacheType;
            return this;
        }

        public CacheType getCacheType() {
            return mCacheType;
        }

        /**
         * Builds the key struct from the URI and post body through Injection; getCacheTarget,
         * isMultiPageReq and getCacheStrategy all read from it afterwards.
         */
        public void setCacheTarget(String uri, String postJson) {
            mCacheKeyStruct = Injection.getCacheKeyStruct(uri, postJson);
        }

        /**
         * Refreshes mCacheTarget from the struct only for RIVAL or NORMAL with a struct present;
         * otherwise it returns whatever was stored before, which is null unless it was set
         * earlier.
         */
        public final String getCacheTarget() {
            if (mCacheType == CacheType.RIVAL || mCacheType == CacheType.NORMAL) {
                if (mCacheKeyStruct != null) {
                    mCacheTarget = mCacheKeyStruct.getCacheTarget();
                }
            }
            return mCacheTarget;
        }


        /**
         * Reports false when setCacheTarget has not been called yet.
         */
        public final boolean isMultiPageReq(){
            return mCacheKeyStruct != null && mCacheKeyStruct.isMultiPageReq();
        }

        /**
         * Returns null for any other cache type or before setCacheTarget has run.
         */
        public final String getCacheStrategy(){
            if (mCacheType == CacheType.RIVAL || mCacheType == CacheType.NORMAL) {
                if (mCacheKeyStruct != null) {
                    return mCacheKeyStruct.getCacheStrategy();
                }
            }
            return null;
        }

        @Override
        public void addDynamicParams(Pair<String, Map<String, String>> params) {
            // The map is created even when the target turns out to be unknown and the call is
            // ignored.
            if (mAddParamsMap == null) {
                mAddParamsMap = new HashMap<>();
            }

            // Targets match BODY or URL regardless of case; any other value leaves both the map
            // and the target unchanged.
            if (RequestValues.BODY.equalsIgnoreCase(params.first)) {
                mAddTarget = RequestValues.BODY;
                mAddParamsMap.putAll(params.second);
            } else if (RequestValues.URL.equalsIgnoreCase(params.first)) {
                mAddTarget = RequestValues.URL;
                mAddParamsMap.putAll(params.second);
            }
        }

        /**
         * Returns the live map, not a copy; returns null when no target was accepted or no entries
         * were collected.
         */
        protected Pair<String, Map<String, String>> getDynamicParams() {
            if (TextUtils.isEmpty(mAddTarget)) {
                return null;
            }

            if (mAddParamsMap == null || mAddParamsMap.isEmpty()) {
                return null;
            }

            return new Pair<>(mAddTarget, mAddParamsMap);
        }

        @Override
        public Request.Builder getRealReqBuilder() {
            // Runs before the URL is set, so any parameters that commonParams appends to mUri end
            // up in the request.
            if (withCommonParams) {
                // 拼接通用参数
                commonParams();
            }

            Request.Builder reqBuilder = new Request.Builder();
            if (mHeaders != null && !mHeaders.isEmpty()) {
                for (Pair<String, String> pair : mHeaders) {
                    // Pairs with a null name or value are skipped, for example a Cookie or Host
                    // that initHeader could not resolve.
                    if (pair.first != null && pair.second != null) {
                        reqBuilder.addHeader(pair.first, pair.second);
                    }
                }
            }
            reqBuilder.url(mUri);
            return reqBuilder;
        }

        public void withCommonParams(boolean hasCommonParams) {
            withCommonParams = hasCommonParams;
        }

        public String getUri() {
            return mUri;
        }

        public Class<?> getResultClz() {
            return mResultClz;
        }

        /**
         * Removes the first header whose name matches case-insensitively and appends the new one
         * at the end, so replacing a header also moves it last; the cast back to the caller's
         * chosen type is unchecked.
         */
        public <T extends BaseHttpTask.RequestValues> T addHeader(Pair<String, String> header) {
            if (mHeaders == null) {
                mHeaders = new ArrayList<>();
            }

            Pair<String, String> findPair = null;
            for (Pair<String, String> pair : mHeaders) {
                if (header.first.equalsIgnoreCase(pair.first)) {
                    findPair = pair;
                    break;
                }
            }
            if (findPair != null) {
                mHeaders.remove(findPair);
            }

            mHeaders.add(header);
            return (T) this;
        }

        public List<Pair<String, String>> getHeaders() {
            return mHeaders;
        }

        
        private void initHeader() {
            if (mHeaders == null) {
                mHeaders = new ArrayList<>();
            }

            // The host comes from the parsed URI; for a URI with no host it is null and is later
            // skipped by getRealReqBuilder.
            Uri uri = Uri.parse(mUri);
            mHeaders.add(new Pair<>("Host", uri.getHost()));

            String cookies = com.ximalaya.ting.android.clean.remote.Injection.getCookieByUri(mUri);
            mHeaders.add(new Pair<>("Cookie", cookies));

            String ua = com.ximalaya.ting.android.clean.remote.Injection.getUserAgent(mUri);
            mHeaders.add(new Pair<>("User-Agent", ua));
        }

        protected static String reBuildUrlWithDynamicParams(String url, Pair<String, Map<String, String>> params) {
            boolean duplicate = false;
            StringBuilder reBuildUrl = new StringBuilder(url);
            if (url.endsWith("&")) {
                duplicate = true;
            }

            if (url.contains("&") || (url.contains("?") && !url.endsWith("?"))) {
                if (!url.endsWith("&")) {
                    reBuildUrl.append("&");
                }
                Set<Map.Entry<String, String>> set = params.second.entrySet();
                for (Map.Entry<String, String> entry : set) {
                    reBuildUrl.append(entry.getKey());
                    reBuildUrl.append("=");
                    reBuildUrl.append(entry.getValue());
                    reBuildUrl.append("&");
                }
            } else {
                if (url.endsWith("?")) {
                    Set<Map.Entry<String, String>> set = params.second.entrySet();
                    for (Map.Entry<String, String> entry : set) {
                        reBuildUrl.append(entry.getKey());
                        reBuildUrl.append("=");
                        reBuildUrl.append(entry.getValue());
                        reBuildUrl.append("&");
                    }
                } else {
                    reBuildUrl.append("?");
                    Set<Map.Entry<String, String>> set = params.second.entrySet();
                    for (Map.Entry<String, String> entry : set) {
                        reBuildUrl.append(entry.getKey());
                        reBuildUrl.append("=");
                        reBuildUrl.append(entry.getValue());
                        reBuildUrl.append("&");
                    }
                }
            }

            String finalUrl = reBuildUrl.toString();
            // The trailing "&" is removed only when the input URL did not itself end with "&", so
            // an input ending in "&" also yields output ending in "&".
            if (!duplicate && finalUrl.endsWith("&")) {
                finalUrl = finalUrl.substring(0, finalUrl.length() - 1);
            }
            return finalUrl;
        }
    }

    /**
     * Holds one HTTP or cache response; fields are filled by the constructor, and mResult changes
     * on each clzBody conversion.
     */
    public static class ResponseValueDefault implements UseCase.ResponseValue {

        private int mStatusCode;
        private byte[] mRawData;
        private int mRespDataSize;
        private Object mResult;
        private Headers headers;
        private List<Pair<String, String>> mHeaders;
        private boolean mIsCache;

        /**
         * Reads the whole body into memory and closes it. If the read fails, mRawData becomes null
         * and mRespDataSize stays 0.
         */
        public ResponseValueDefault(Response response) {
            mStatusCode = response.code();
            ResponseBody body = null;
            try {
                body = response.body();
                mRawData = body.bytes();
                mRespDataSize = mRawData.length;
            } catch (IOException e) {
                e.printStackTrace();
                mRawData = null;
            } finally {
                Util.closeQuietly(body);
            }

            headers = response.headers();
            mIsCache = false;
        }

        public final void setRespIsCacheData(boolean isCache){
            mIsCache = isCache;
        }

        public byte[] getRawData() {
            return mRawData;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public boolean getIsCache() {
            return mIsCache;
        }

        /**
         * Converts the OkHttp headers into pairs on the first call and then drops them, so later
         * calls return the same list without adding them again.
         */
        public List<Pair<String, String>> getHeaders() {
            if (mHeaders == null) {
                mHeaders = new ArrayList<>();
            }

            if (headers != null) {
                mHeaders.addAll(HttpHeaderHelper.okHeaderAsNameValuePairs(headers));
                headers = null;
            }
            return mHeaders;
        }

        /**
         * A String result left by clzBody takes priority; otherwise the bytes are decoded with the
         * platform default charset, and missing bytes give "".
         */
        public String rawBodyStr() {
            if (mResult != null && mResult instanceof String){
                return (String)mResult;
            }
            return mRawData != null ? new String(mRawData) : "";
        }

        public Object clzBody() {
            return mResult;
        }
        
        /**
         * Returns the earlier result when it is an instance of the requested class.
         * An empty body returns "" and leaves mResult as it was.
         */
        public Object clzBody(Class<?> specifyClz) throws ConvertClzException {
            String rawDataStr = rawBodyStr();
            if (mResult != null && specifyClz != null && specifyClz.isInstance(mResult)) {
                return mResult;
            }
            if (TextUtils.isEmpty(rawDataStr)) {
                return "";
            }

            // The raw text is stored before parsing, so if Gson fails, mResult still holds the
            // text and rawBodyStr keeps returning it.
            mResult = rawDataStr;
            if (specifyClz == null || specifyClz == String.class) {
                return rawDataStr;
            }

            try {
                // A new Gson is built on every conversion, with custom adapters for boxed Integer,
                // Long and Float.
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(Integer.class, new IntAdapter());
                gsonBuilder.registerTypeAdapter(Long.class, new LongAdapter());
                gsonBuilder.registerTypeAdapter(Float.class, new FloatAdapter());
                Gson gson = gsonBuilder.create();
                mResult = gson.fromJson(rawDataStr, specifyClz);

            } catch (Throwable e) {
                throw new ConvertClzException(rawDataStr);
            }
            return mResult;
        }

    }

    /**
     * BODY and URL are the only targets addDynamicParams accepts; getRealReqBuilder calls
     * commonParams before it builds the request.
     */
    public interface RequestValues extends UseCase.RequestValues {
        String BODY = "body";
        String URL = "url";

        void addDynamicParams(Pair<String, Map<String, String>> params);

        void commonParams();

        Request.Builder getRealReqBuilder();
    }
}
