/*
 * Sends an HTTP POST with a form-encoded body and routes it through a local cache chosen by the
 * request's CacheType. RequestValues turns the form map, common params and dynamic params into an
 * OkHttp request builder, and records the cache target as a side effect. Because of that,
 * getRealReqBuilder must run before cache or cacheSync read the target. The async path runs
 * executeUseCase, then cache, then remote, and reports through the use-case callback. The sync
 * path runs executeSyncUseCase, then cacheSync, then remoteSync, and returns the result; 200
 * responses that convert are written back to the store matching the CacheType.
 */
package com.ximalaya.ting.android.clean.remote.usecase;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/*************************************************************************************
 *
 * POST FORM请求接口任务调度
 *
 *************************************************************************************/
public class PostFormTask extends BaseHttpTask<PostFormTask.RequestValues> {
    /**
     * Request description holding the form fields; mForms may stay null, in which case the request
     * carries an empty form body.
     */
    public static class RequestValues extends BaseHttpTask.RequestValuesDefault {
        private Map<String, Object> mForms;

        public RequestValues(String url, Map<String, Object> forms) {
            super(url);
            mForms = forms;
        }

        public RequestValues(String url, Map<String, Object> forms, Class<?> clz) {
            super(url, clz);
            mForms = forms;
        }

        @Override
        public void commonParams() {
            // Merges the pairs from the injected params creator into the form map, creating the
            // map if it is null; put overwrites any field already present under the same name, and
            // a null or empty list leaves mForms untouched, possibly still null.
            List<Pair<String, String>> commonParams = Injection.provideParamsCreator().create(this);
            if (commonParams != null && !commonParams.isEmpty()) {
                if (mForms == null) {
                    mForms = new HashMap();
                }
                for (Pair<String, String> p : commonParams) {
                    mForms.put(p.first, p.second);
                }
            }
        }

        /**
         * Builds the POST request and, as a side effect, sets the cache target, so it must be
         * called before the cache lookups that read getCacheTarget.
         */
        public Request.Builder getRealReqBuilder() {
            Request.Builder builder = super.getRealReqBuilder();

            FormBody.Builder formBuilder = new FormBody.Builder();
            StringBuilder cacheKeyBuilder = new StringBuilder();

            if (mForms != null) {
                Set<Map.Entry<String, Object>> entrySet = mForms.entrySet();
                // Each entry is appended as name then value with no separator, in the map's
                // iteration order; e.g. {page=1, size=null} gives key "page1size" and fields
                // page=1, size="" since a null value is sent as an empty string. Maps with the
                // same entries but a different iteration order give different keys.
                for (Map.Entry<String, Object> entry : entrySet) {
                    String k = entry.getKey();
                    String v = null;
                    if (entry.getValue() == null) {
                        v = "";
                    } else {
                        v = String.valueOf(entry.getValue());
                    }
                    cacheKeyBuilder.append(k);
                    cacheKeyBuilder.append(v);
                    formBuilder.add(k, v);
                }
            }

            String uri = getUri();
            String cacheKey = cacheKeyBuilder.toString();
            // Set before dynamic params are added, so those never change the cache target;
            // requests that differ only in dynamic params share one cache entry.
            setCacheTarget(uri, cacheKey);

            final Pair<String, Map<String, String>> dynamicParams = getDynamicParams();

            // A first element other than "url" or "body", compared ignoring case, is ignored and
            // the request goes out with only the mForms fields.
            if (dynamicParams != null) {
                // url添加请求参数
                if ("url".equalsIgnoreCase(dynamicParams.first)) {
                    builder.url(reBuildUrlWithDynamicParams(uri, dynamicParams));
                }
                // 在Post请求中，body放在form表单里传输
                else if ("body".equalsIgnoreCase(dynamicParams.first)) {
                    // FormBody.Builder.add appends, so a dynamic param whose name already exists
                    // in mForms is sent twice rather than replacing it.
                    Set<Map.Entry<String, String>> formSet = dynamicParams.second.entrySet();
                    for (Map.Entry<String, String> query : formSet) {
                        formBuilder.add(query.getKey(), query.getValue());
                    }
                }
            }

            builder.post(formBuilder.build());

            return builder;
        }
    }

    /**
     * Both repositories are handed to BaseHttpTask and used below as mRemoteRepository and
     * mCacheRepository.
     */
    public PostFormTask(RemoteRepository remoteRepository, CacheRepository cacheRepository) {
        super(remoteRepository, cacheRepository);
    }

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        // getRealReqBuilder runs first because it sets the cache target that cache() reads.
        Request.Builder builder = requestValues.getRealReqBuilder();
        cache(requestValues, builder);
    }

    @Override
    protected ResponseValueDefault executeSyncUseCase(RequestValues requestValues) throws IOException {
        // Blocking counterpart: returns the result instead of using the callback, and IOExceptions
        // from the cache or network reach the caller.
        Request.Builder builder = requestValues.getRealReqBuilder();
        return cacheSync(requestValues, builder);
    }

    /**
     * 远程
     */
    private void remote(final RequestValues requestValues, Request.Builder builder) {
        // A transport failure reports code 604 to the error handler, if one is injected, and
        // passes the IOException to the callback. A received response is converted to the result
        // class, shown to the error handler either way, cached if eligible, and delivered only
        // when conversion succeeded.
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

                // Raw bytes are taken before conversion so they remain available for the cache
                // write below.
                byte[] bytes = responseValue.getRawData();

                boolean success = true;
                IError error = Injection.getHttpErrorHandler();
                try {
                    Object body = responseValue.clzBody(cls);
                    if (error != null) {
                        error.handleError(responseValue.getStatusCode(), "", body);
                    }
                } catch (ConvertClzException e) {
                    if (error != null) {
                        // On a conversion failure the handler gets the raw data carried by the
                        // exception instead of a parsed body, and onSuccess is skipped.
                        error.handleError(responseValue.getStatusCode(), "", e.getRawData());
                    }
                    getUseCaseCallback().onError(e);
                    success = false;
                }

                // Only a 200 with a body that converts is cached.
                if (success && bytes != null && responseValue.getStatusCode() == HttpURLConnection.HTTP_OK) {

                    CacheType cacheType = requestValues.getCacheType();
                    String cacheTarget = requestValues.getCacheTarget();

                    // RIVAL and NORMAL write to separate stores, and any other CacheType is not
                    // cached; the final false is passed on this async write, while remoteSync
                    // passes true.
                    if (CacheType.RIVAL == cacheType) {
                        mCacheRepository.cachePostFormTask(cacheTarget, requestValues.isMultiPageReq(),
                                requestValues.getCacheStrategy(), System.currentTimeMillis(), bytes, false);
                    } else if (CacheType.NORMAL == cacheType) {
                        mCacheRepository.cache5PostFormTask(cacheTarget, requestValues.isMultiPageReq(),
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
        // Dispatches by CacheType; with a null CacheType no request is issued and the callback is
        // never invoked.
        String cacheTarget = requestValues.getCacheTarget();
        final Class cls = requestValues.getResultClz();

        CacheType cacheType = requestValues.getCacheType();
        if (cacheType != null) {
            switch (cacheType) {
                case RIVAL:
                    // RIVAL starts the cache read and the network request together, so the
                    // callback can receive the cached result and later the network result. A cache
                    // read failure reports CacheRespIOException while the network call still
                    // proceeds.
                    mCacheRepository.postFormCacheTask(cacheTarget, System.currentTimeMillis(), new Callback() {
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
                    // NORMAL delivers a cache hit without going to the network; only a cache read
                    // failure falls back to remote. A cached body that fails conversion ends with
                    // onError and no network retry.
                    mCacheRepository.post5FormCacheTask(cacheTarget, System.currentTimeMillis(), new Callback() {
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
                    // Any other CacheType skips the cache lookup entirely.
                    remote(requestValues, builder);
                    break;
            }
        }
    }

    /**
     * Returns null when the repository gives no response. Conversion runs before the cache write,
     * so if clzBody throws nothing is stored. Only a 200 response is cached here.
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

            // The final true marks this as the sync write, where the async remote passes false.
            if (CacheType.RIVAL == cacheType) {
                mCacheRepository.cachePostFormTask(requestValues.getCacheTarget(), requestValues.isMultiPageReq(),
                        requestValues.getCacheStrategy(), System.currentTimeMillis(), responseValue.getRawData(), true);
            } else if (CacheType.NORMAL == cacheType) {
                mCacheRepository.cache5PostFormTask(requestValues.getCacheTarget(), requestValues.isMultiPageReq(),
                        requestValues.getCacheStrategy(), System.currentTimeMillis(), responseValue.getRawData(), true);
            }
        }

        return responseValue;
    }

    /**
     * Unlike the async RIVAL path, a RIVAL cache hit here returns the cached copy without calling
     * the network, and a null from the store falls through to remoteSync. Returns null when
     * CacheType is null or when remoteSync gets no response.
     */
    private ResponseValueDefault cacheSync(RequestValues requestValues, final Request.Builder builder) throws IOException {
        ResponseValueDefault responseValue = null;

        String cacheTarget = requestValues.getCacheTarget();
        final Class cls = requestValues.getResultClz();

        CacheType cacheType = requestValues.getCacheType();
        if (cacheType != null) {
            switch (cacheType) {
                case RIVAL:
                    Response localResp = mCacheRepository.postFormSyncCacheTask(cacheTarget, System.currentTimeMillis());
                    if (localResp != null) {
                        responseValue = new ResponseValueDefault(localResp);
                        // Conversion runs on the cached response even when cls is null; any
                        // exception from it propagates instead of falling back to the network.
                        if (cls != null) {
                            responseValue.clzBody(cls);
                        } else {
                            responseValue.clzBody(null);
                        }
                        responseValue.setRespIsCacheData(true);
                    } else {
                        responseValue = remoteSync(requestValues, builder);
                    }
                    break;
                case NORMAL:
                    Response local5MinResp = mCacheRepository.post5FormSyncCacheTask(cacheTarget, System.currentTimeMillis());
                    if (local5MinResp != null) {
                        responseValue = new ResponseValueDefault(local5MinResp);
                        if (cls != null) {
                            responseValue.clzBody(cls);
                        } else {
                            responseValue.clzBody(null);
                        }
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
