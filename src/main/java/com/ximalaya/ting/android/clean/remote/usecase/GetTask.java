/*
 * Runs HTTP GET requests through an optional cache, both asynchronously through the use-case
 * callback and synchronously through a return value. The request builder is made once, and that
 * step also sets the cache key. The request is then routed by cache type. With RIVAL, the async
 * path reads the cache and starts the network call at the same moment, so the callback can receive
 * a cached success and then a network success. With NORMAL, the network is used only when the
 * cache read fails. After the network path converts a 200 response successfully, it stores the raw
 * body under the same cache key.
 */
package com.ximalaya.ting.android.clean.remote.usecase;

import android.text.TextUtils;
import android.util.Pair;

import com.ximalaya.ting.android.clean.exception.CacheRespIOException;
import com.ximalaya.ting.android.clean.exception.ConvertClzException;
import com.ximalaya.ting.android.clean.local.CacheRepository;
import com.ximalaya.ting.android.clean.remote.Injection;
import com.ximalaya.ting.android.clean.remote.RemoteRepository;
import com.ximalaya.ting.android.clean.utils.UriUtils;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.data.http.impl.IError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class GetTask extends BaseHttpTask<GetTask.RequestValues> {

    public GetTask(RemoteRepository remoteRepository, CacheRepository cacheRepository) {
        super(remoteRepository, cacheRepository);
    }

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        // Must run before cache(), because GetTask.RequestValues.getRealReqBuilder installs the
        // cache key that cache() reads through getCacheTarget.
        Request.Builder reqBuilder = requestValues.getRealReqBuilder();

        cache(requestValues, reqBuilder);
    }

    /**
     * Network leg. Its result goes to the use-case callback and, for a convertible 200 response,
     * into the cache chosen by the request's cache type.
     */
    private void remote(final RequestValues requestValues, final Request.Builder reqBuilder) {
        final Class<?> aClass = requestValues.getResultClz();
        mRemoteRepository.getTask(reqBuilder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure is reported to the error handler under the fixed code 604
                // with a fixed message, then the IOException goes to onError.
                IError errorHandler = Injection.getHttpErrorHandler();
                if (errorHandler != null) {
                    errorHandler.handleError(604, "本地系统异常", null);
                }

                getUseCaseCallback().onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Building the value reads and closes the body, and rawBody is captured before
                // conversion so that the original bytes are what get cached.
                ResponseValueDefault valueDefault = new ResponseValueDefault(response);
                byte[] rawBody = valueDefault.getRawData();
                // Non-200 responses that convert still reach onSuccess, and the error handler sees
                // every response.
                boolean isGoOn = true;
                IError errorHandler = Injection.getHttpErrorHandler();
                try {
                    Object body = valueDefault.clzBody(aClass);
                    if (errorHandler != null) {
                        errorHandler.handleError(valueDefault.getStatusCode(), "", body);
                    }
                } catch (ConvertClzException e) {
                    if (errorHandler != null) {
                        errorHandler.handleError(valueDefault.getStatusCode(), "", e.getRawData());
                    }
                    isGoOn = false;
                    getUseCaseCallback().onError(e);
                }

                // Only 200 responses with a body that converts are cached.
                if (isGoOn && rawBody != null && valueDefault.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    CacheType cacheType = requestValues.getCacheType();
                    String cacheTarget = requestValues.getCacheTarget();
                    //访问服务器后缓存数据
                    if (CacheType.RIVAL == cacheType) {
                        // RIVAL and NORMAL write through different repository methods. The last
                        // argument is false on this async path and true on the sync path.
                        mCacheRepository.cacheGetTask(cacheTarget,
                                requestValues.isMultiPageReq(),
                                requestValues.getCacheStrategy(),
                                System.currentTimeMillis(),
                                rawBody, false);
                    } else if (CacheType.NORMAL == cacheType) {
                        mCacheRepository.cache5GetTask(cacheTarget,
                                requestValues.isMultiPageReq(),
                                requestValues.getCacheStrategy(),
                                System.currentTimeMillis(),
                                rawBody, false);
                    }
                }

                if (isGoOn) {
                    getUseCaseCallback().onSuccess(valueDefault);
                }
            }
        });
    }


    /**
     * Routes by cache type. When the cache type is null, no cache read and no network call are
     * started, and the callback is never invoked.
     */
    private void cache(final RequestValues requestValues, final Request.Builder reqBuilder) {

        String cacheTarget = requestValues.getCacheTarget();
        final Class<?> aClass = requestValues.getResultClz();
        CacheType cacheType = requestValues.getCacheType();
        if (cacheType!=null) {
            switch (cacheType) {
                case RIVAL:
                    // A failed RIVAL cache read is reported as CacheRespIOException, while the
                    // network call started below still goes ahead.
                    mCacheRepository.getCacheTask(cacheTarget, System.currentTimeMillis(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            getUseCaseCallback().onError(new CacheRespIOException());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            ResponseValueDefault valueDefault = new ResponseValueDefault(response);
                            valueDefault.setRespIsCacheData(true);
                            boolean isGoOn = true;
                            try {
                                valueDefault.clzBody(aClass);
                            } catch (ConvertClzException e) {
                                isGoOn = false;
                                getUseCaseCallback().onError(e);
                            }

                            if (isGoOn) {
                                getUseCaseCallback().onSuccess(valueDefault);
                            }
                        }
                    });

                    // Started right after the cache read is scheduled, without waiting for it, so
                    // the callback can be reached from both legs.
                    remote(requestValues, reqBuilder);

                    break;
                case NORMAL:
                    mCacheRepository.get5CacheTask(cacheTarget, System.currentTimeMillis(), new Callback() {
                        // A NORMAL cache miss falls through to the network instead of reporting an
                        // error.
                        @Override
                        public void onFailure(Call call, IOException e) {
                            //doesn't call onError
                            remote(requestValues, reqBuilder);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A NORMAL cache hit is final: a conversion failure goes to onError
                            // with no network retry.
                            ResponseValueDefault valueDefault = new ResponseValueDefault(response);
                            valueDefault.setRespIsCacheData(true);
                            boolean isGoOn = true;
                            try {
                                valueDefault.clzBody(aClass);
                            } catch (ConvertClzException e) {
                                isGoOn = false;
                                getUseCaseCallback().onError(e);
                            }

                            if (isGoOn) {
                                getUseCaseCallback().onSuccess(valueDefault);
                            }
                        }
                    });
                    break;
                // Any other cache type skips the cache and goes straight to the network.
                default:
                    remote(requestValues, reqBuilder);
                    break;
            }
        }
    }

    /**
     * Conversion runs before caching, so a ConvertClzException leaves nothing cached. Only a 200
     * is cached, as on the async path. Returns null when the repository returns no response.
     */
    private ResponseValueDefault remoteSync(final RequestValues requestValues, final Request.Builder reqBuilder) throws IOException {
        Response response = mRemoteRepository.getSyncTask(reqBuilder);
        final Class<?> aClass = requestValues.getResultClz();
        ResponseValueDefault valueDefault = null;
        if (response != null) {
            valueDefault = new ResponseValueDefault(response);
            valueDefault.clzBody(aClass);
            // A non-200 status maps to a null cache type, so neither cache branch below runs.
            CacheType cacheType = valueDefault.getStatusCode() == HttpURLConnection.HTTP_OK ? requestValues.getCacheType() : null;

            if (CacheType.RIVAL == cacheType) {
                mCacheRepository.cacheGetTask(requestValues.getCacheTarget(),
                        requestValues.isMultiPageReq(),
                        requestValues.getCacheStrategy(),
                        System.currentTimeMillis(),
                        valueDefault.getRawData(),
                        true);
            } else if (CacheType.NORMAL == cacheType) {
                mCacheRepository.cache5GetTask(requestValues.getCacheTarget(),
                        requestValues.isMultiPageReq(),
                        requestValues.getCacheStrategy(),
                        System.currentTimeMillis(),
                        valueDefault.getRawData(),
                        true);
            }

        }

        return valueDefault;
    }

    /**
     * Sync form of cache(): on a RIVAL or NORMAL cache hit it returns the cached value without any
     * network call, and on a miss it falls back to remoteSync. It returns null when the cache type
     * is null.
     */
    private ResponseValueDefault cacheSync(final RequestValues requestValues, final Request.Builder reqBuilder) throws IOException {
        String cacheTarget = requestValues.getCacheTarget();
        final Class<?> aClass = requestValues.getResultClz();
        CacheType cacheType = requestValues.getCacheType();
        ResponseValueDefault valueDefault = null;
        if (cacheType!=null) {
            switch (cacheType) {
                case RIVAL:
                    Response response = mCacheRepository.getCacheSyncTask(cacheTarget, System.currentTimeMillis());
                    if (response != null) {
                        valueDefault = new ResponseValueDefault(response);
                        valueDefault.clzBody(aClass);
                        // The cache flag is set only after conversion succeeds; a failed
                        // conversion escapes before this line runs.
                        valueDefault.setRespIsCacheData(true);
                    } else {
                        valueDefault = remoteSync(requestValues, reqBuilder);
                    }
                    break;
                case NORMAL:
                    Response response1 = mCacheRepository.get5CacheSyncTask(cacheTarget, System.currentTimeMillis());
                    if (response1 != null) {
                        valueDefault = new ResponseValueDefault(response1);
                        valueDefault.clzBody(aClass);
                        valueDefault.setRespIsCacheData(true);
                    } else {
                        valueDefault = remoteSync(requestValues, reqBuilder);
                    }
                    break;
                default:
                    valueDefault = remoteSync(requestValues, reqBuilder);
                    break;
            }
        }
        return valueDefault;
    }

    @Override
    protected ResponseValueDefault executeSyncUseCase(final RequestValues requestValues) throws IOException {
        // The builder is created first because that step also sets the cache key that cacheSync
        // reads.
        Request.Builder reqBuilder = requestValues.getRealReqBuilder();

        return cacheSync(requestValues, reqBuilder);
    }

    /**
     * GET form of the request values: common parameters go onto the URL, and dynamic parameters
     * are used only when they target the URL.
     */
    public static class RequestValues extends RequestValuesDefault {

        public RequestValues(String uri, Class<?> clz) {
            super(uri, clz);
        }

        public RequestValues(String uri) {
            this(uri, null);
        }

        /**
         * The form values are merged into the URI by UriUtils before the base constructor runs, so
         * the derived headers see the full URI.
         */
        public RequestValues(String uri, Class<?> clz, String... values) {
            this(UriUtils.appendForms(uri, values), clz);
        }

        public RequestValues(String uri, Class<?> clz, Map<String, ?> params) {
            this(UriUtils.appendForms(uri, params), clz);
        }

        @Override
        public Request.Builder getRealReqBuilder() {
            // The base builder runs commonParams first, so the cache key below is built from the
            // URI with common parameters but before any dynamic URL parameters are added; those
            // parameters therefore do not change the key.
            Request.Builder reqBuilder = super.getRealReqBuilder();

            String reUrl = getUri();
            setCacheTarget(reUrl, "");
            Pair<String, Map<String, String>> dynamicParams = getDynamicParams();
            if (dynamicParams != null) {
                // Dynamic parameters aimed at BODY are ignored for GET.
                if (RequestValues.URL.equalsIgnoreCase(dynamicParams.first)) {
                    reUrl = reBuildUrlWithDynamicParams(reUrl, dynamicParams);
                    reqBuilder.url(reUrl);
                }
            }

            return reqBuilder.get();
        }

        @Override
        public void commonParams() {
            // 拼接通用参数
            List<Pair<String, String>> params = Injection.provideParamsCreator()
                    .create(this);
            // Nothing is added when the creator returns no parameters or when the URI is empty.
            if (params != null && !params.isEmpty()) {
                if (TextUtils.isEmpty(mUri)) {
                    return;
                }

                boolean hadParams = mUri.contains("&");
                if (hadParams) {
                    hadParams = mUri.contains("?");
                }
                boolean endWithParams = mUri.endsWith("?") || mUri.endsWith("&");

                StringBuilder addParamsUrl = new StringBuilder(mUri);
                for (Pair<String, String> param : params) {
                    if (hadParams) {
                        if (!endWithParams) {
                            addParamsUrl.append("&");
                            addParamsUrl.append(param.first);
                            addParamsUrl.append("=");
                            addParamsUrl.append(param.second);
                        } else {
                            addParamsUrl.append(param.first);
                            addParamsUrl.append("=");
                            addParamsUrl.append(param.second);
                        }
                    } else {
                        if (!endWithParams) {
                            addParamsUrl.append(addParamsUrl.indexOf("?") < 0 ? "?" : "&");
                            addParamsUrl.append(param.first);
                            addParamsUrl.append("=");
                            addParamsUrl.append(param.second);
                        } else {
                            addParamsUrl.append(param.first);
                            addParamsUrl.append("=");
                            addParamsUrl.append(param.second);
                        }
                    }
                    // After the first pair, every later pair needs a separator, whatever the URI
                    // ended with.
                    endWithParams = false;
                }

                mUri = addParamsUrl.toString();
            }

        }
    }
}
