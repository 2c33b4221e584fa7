/*
 * Sends an HTTP POST whose body is a raw string, either JSON or plain text, and routes it through
 * a local cache by CacheType in the same shape as the form task. RequestValues picks the media
 * type and merges common and dynamic params into JSON object content. It then builds the request
 * and records the cache target from the URI and the body text. executeUseCase goes to cache and
 * then remote, with results on the use-case callback, while executeSyncUseCase goes to cacheSync
 * and remoteSync and returns the value. Only 200 responses that convert are written to the string
 * cache stores.
 */
package com.ximalaya.ting.android.clean.remote.usecase;

import android.text.TextUtils;
import android.util.Pair;

import com.ximalaya.ting.android.clean.exception.CacheRespIOException;
import com.ximalaya.ting.android.clean.exception.ConvertClzException;
import com.ximalaya.ting.android.clean.local.CacheRepository;
import com.ximalaya.ting.android.clean.remote.Injection;
import com.ximalaya.ting.android.clean.remote.RemoteRepository;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.data.http.impl.IError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/*************************************************************************************
 *
 * POST字符串请求接口任务调度
 *
 *************************************************************************************/
public class PostStringTask extends BaseHttpTask<PostStringTask.RequestValues> {
    /**
     * Shared media types: JSON is the default for every body, and TEXT is chosen only by
     * commonParams.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    public static class RequestValues extends BaseHttpTask.RequestValuesDefault {
        /**
         * Starts as JSON and is changed only by commonParams, so content sent without common
         * params keeps the JSON type even when it is plain text.
         */
        private MediaType mediaType = JSON;
        private String mContent;

        public RequestValues(String url, String content) {
            super(url);
            mContent = content;
        }

        public RequestValues(String url, String content, Class<?> clz) {
            super(url, clz);
            mContent = content;
        }

        @Override
        public void commonParams() {
            // Runs only when the creator returns at least one pair and the content is non-empty;
            // the content is trimmed first. With content {"a":1} and pair (uid, "7") the body
            // becomes an object holding a=1 and uid="7", and put replaces a same-named key. Array
            // content is left unchanged and anything not bracketed switches the type to TEXT.
            List<Pair<String, String>> commonParams = Injection.provideParamsCreator().create(this);
            if (commonParams != null && !commonParams.isEmpty() && !TextUtils.isEmpty(mContent)) {

                // json-json
                mContent = mContent.trim();
                if ((mContent.startsWith("{") && mContent.endsWith("}"))) {
                    try {
                        JSONObject json = new JSONObject(mContent);
                        for (Pair<String, String> p : commonParams) {
                            json.put(p.first, p.second);
                        }
                        mContent = json.toString();
                    } catch (Exception e) {

                    }
                    // Set even when parsing failed, in which case the trimmed original content is
                    // sent as it was.
                    mediaType = JSON;
                }
                // json-arr
                else if (mContent.startsWith("[") && mContent.endsWith("]")) {
                    // 暂时不处理
                    mediaType = JSON;
                } else {
                    mediaType = TEXT;
                }
            }
        }

        /**
         * Builds the POST and sets the cache target from the URI and the content as it stands
         * before dynamic body params are merged, so those params never change the cache key.
         */
        public Request.Builder getRealReqBuilder() {
            Request.Builder builder = super.getRealReqBuilder();

            RequestBody body = RequestBody.create(mediaType, mContent);

            String uri = getUri();
            setCacheTarget(uri, mContent);

            final Pair<String, Map<String, String>> dynamicParams = getDynamicParams();

            if (dynamicParams != null) {
                // url添加请求参数
                if ("url".equalsIgnoreCase(dynamicParams.first)) {
                    builder.url(reBuildUrlWithDynamicParams(uri, dynamicParams));
                }
                // body参数合并到JSON对象内容中
                else if ("body".equalsIgnoreCase(dynamicParams.first)) {
                    // Merging happens only for content that starts with { and ends with }, with no
                    // trimming here; other content, or a parse failure, keeps the body built
                    // above. A dynamic key equal to an existing one replaces its value. mContent
                    // is overwritten, so a later call to this method sees the merged text as the
                    // cache target.
                    if (!TextUtils.isEmpty(mContent) && mContent.startsWith("{") && mContent.endsWith("}")) {
                        try {
                            JSONObject json = new JSONObject(mContent);
                            Set<Map.Entry<String, String>> formSet = dynamicParams.second.entrySet();
                            for (Map.Entry<String, String> query : formSet) {
                                json.put(query.getKey(), query.getValue());
                            }
                            mContent = json.toString();
                            // Rebuilt because the earlier body was created from the unmerged text.
                            body = RequestBody.create(mediaType, mContent);
                        } catch (Exception e) {

                        }
                    }
                }
            }

            builder.post(body);

            return builder;
        }
    }

    public PostStringTask(RemoteRepository remoteRepository, CacheRepository cacheRepository) {
        super(remoteRepository, cacheRepository);
    }

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        // getRealReqBuilder must run before cache() because it sets the cache target read there.
        Request.Builder builder = requestValues.getRealReqBuilder();
        cache(requestValues, builder);
    }

    @Override
    protected ResponseValueDefault executeSyncUseCase(RequestValues requestValues) throws IOException {
        // Blocking variant: the result is returned rather than sent to the callback, and
        // IOExceptions from the cache or network reach the caller.
        Request.Builder builder = requestValues.getRealReqBuilder();
        return cacheSync(requestValues, builder);
    }

    /**
     * 远程
     */
    private void remote(final RequestValues requestValues, Request.Builder builder) {
        // A transport failure reports code 604 to the injected error handler and forwards the
        // IOException. A received response is converted to the result class, passed to the handler
        // with either the parsed body or the raw data, written to the cache when eligible, and
        // delivered only if conversion succeeded.
        final Class cls = requestValues.getResultClz();
        mRemoteRepository.postTask(builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                IError error = Injection.getHttpErrorHandler();
                if (error != null) {
                    error.handleError(604, "本地系统异常", null);
                }
                getUseCaseCallback().onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseValueDefault responseValue = new ResponseValueDefault(response);

                // Read before conversion so the bytes are still at hand for the cache write.
                byte[] bytes = responseValue.getRawData();
                boolean success = true;
                IError error = Injection.getHttpErrorHandler();
                try {
                    Object body = responseValue.clzBody(cls);
                    if (error != null) {
                        error.handleError(responseValue.getStatusCode(), "", body);
                    }
                } catch (ConvertClzException e) {
                    // The handler receives the raw data from the exception, and the callback gets
                    // onError in place of onSuccess.
                    if (error != null) {
                        error.handleError(responseValue.getStatusCode(), "", e.getRawData());
                    }
                    getUseCaseCallback().onError(e);
                    success = false;
                }

                // Only a 200 with a body that converts is stored.
                if (success && bytes != null && responseValue.getStatusCode() == HttpURLConnection.HTTP_OK) {

                    CacheType cacheType = requestValues.getCacheType();
                    String cacheTarget = requestValues.getCacheTarget();

                    // RIVAL and NORMAL go to separate string stores; other types are not stored.
                    // The final false is the async flag, while remoteSync passes true.
                    if (CacheType.RIVAL == cacheType) {
                        mCacheRepository.cachePostStringTask(cacheTarget, requestValues.isMultiPageReq(),
                                requestValues.getCacheStrategy(), System.currentTimeMillis(), bytes, false);
                    } else if (CacheType.NORMAL == cacheType) {
                        mCacheRepository.cache5PostStringTask(cacheTarget, requestValues.isMultiPageReq(),
                                requestValues.getCacheStrategy(), System.currentTimeMillis(), bytes, false);
                    }
                }

                if (success) {
                    getUseCaseCallback().onSuccess(responseValue);
                }
            }
        });
    }

    /**
     * 缓存
     */
    private void cache(final RequestValues requestValues, final Request.Builder builder) {
        // Chooses the cache strategy; a null CacheType starts nothing and leaves the callback
        // uncalled.
        String cacheTarget = requestValues.getCacheTarget();
        final Class cls = requestValues.getResultClz();

        CacheType cacheType = requestValues.getCacheType();
        if (cacheType != null) {
            switch (cacheType) {
                case RIVAL:
                    // RIVAL fires the cache read and the network call at once, so the caller may
                    // see the cached result first and then the fresh one. A failed cache read
                    // reports CacheRespIOException without stopping the network call.
                    mCacheRepository.postStringCacheTask(cacheTarget, System.currentTimeMillis(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            getUseCaseCallback().onError(new CacheRespIOException());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            ResponseValueDefault responseValue = new ResponseValueDefault(response);
                            responseValue.setRespIsCacheData(true);
                            boolean success = true;
                            try {
                                responseValue.clzBody(cls);
                            } catch (ConvertClzException e) {
                                getUseCaseCallback().onError(e);
                                success = false;
                            }

                            if (success) {
                                getUseCaseCallback().onSuccess(responseValue);
                            }
                        }
                    });
                    remote(requestValues, builder);
                    break;
                case NORMAL:
                    // NORMAL serves a cache hit on its own and goes to the network only when the
                    // cache read fails; a cached body that fails conversion reports onError and is
                    // not retried remotely.
                    mCacheRepository.post5StringCacheTask(cacheTarget, System.currentTimeMillis(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            remote(requestValues, builder);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            ResponseValueDefault responseValue = new ResponseValueDefault(response);
                            responseValue.setRespIsCacheData(true);
                            boolean success = true;
                            try {
                                responseValue.clzBody(cls);
                            } catch (ConvertClzException e) {
                                getUseCaseCallback().onError(e);
                                success = false;
                            }

                            if (success) {
                                getUseCaseCallback().onSuccess(responseValue);
                            }
                        }
                    });
                    break;
                default:
                    // Other cache types go straight to the network.
                    remote(requestValues, builder);
                    break;
            }
        }
    }

    /**
     * Returns null when the repository gives no response. clzBody runs before the cache write, so
     * a throw skips caching. This path writes only a 200 and passes true as the last argument,
     * where the async path passes false.
     */
    private ResponseValueDefault remoteSync(RequestValues requestValues, Request.Builder builder) throws IOException {
        ResponseValueDefault responseValue = null;

        final Response response = mRemoteRepository.postSyncTask(builder);
        final Class cls = requestValues.getResultClz();
        if (response != null) {
            responseValue = new ResponseValueDefault(response);
            responseValue.clzBody(cls);

            CacheType cacheType = responseValue.getStatusCode() == HttpURLConnection.HTTP_OK
                    ? requestValues.getCacheType() : null;

            // Stored only when the status is 200, since other statuses leave cacheType null; true
            // marks the sync write.
            if (CacheType.RIVAL == cacheType) {
                mCacheRepository.cachePostStringTask(requestValues.getCacheTarget(), requestValues.isMultiPageReq(),
                        requestValues.getCacheStrategy(), System.currentTimeMillis(), responseValue.getRawData(), true);
            } else if (CacheType.NORMAL == cacheType) {
                mCacheRepository.cache5PostStringTask(requestValues.getCacheTarget(), requestValues.isMultiPageReq(),
                        requestValues.getCacheStrategy(), System.currentTimeMillis(), responseValue.getRawData(), true);
            }
        }

        return responseValue;
    }

    /**
     * A RIVAL or NORMAL cache hit is returned without a network call, and a null from the store
     * falls through to remoteSync. The result is null when CacheType is null or when the remote
     * call yields no response.
     */
    private ResponseValueDefault cacheSync(RequestValues requestValues, final Request.Builder builder) throws IOException {
        ResponseValueDefault responseValue = null;

        String cacheTarget = requestValues.getCacheTarget();
        final Class cls = requestValues.getResultClz();

        CacheType cacheType = requestValues.getCacheType();
        if (cacheType != null) {
            switch (cacheType) {
                case RIVAL:
                    Response localResp = mCacheRepository.postStringCacheSyncTask(cacheTarget, System.currentTimeMillis());
                    if (localResp != null) {
                        responseValue = new ResponseValueDefault(localResp);
                        // Conversion errors on the cached copy propagate to the caller rather than
                        // falling back to the network.
                        responseValue.clzBody(cls);
                        responseValue.setRespIsCacheData(true);
                    } else {
                        responseValue = remoteSync(requestValues, builder);
                    }
                    break;
                case NORMAL:
                    Response local5MinResp = mCacheRepository.post5StringCacheSyncTask(cacheTarget, System.currentTimeMillis());
                    if (local5MinResp != null) {
                        responseValue = new ResponseValueDefault(local5MinResp);
                        responseValue.clzBody(cls);
                        responseValue.setRespIsCacheData(true);
                    } else {
                        responseValue = remoteSync(requestValues, builder);
                    }
                    break;
                default:
                    responseValue = remoteSync(requestValues, builder);
                    break;
            }
        }

        return responseValue;
    }
}
