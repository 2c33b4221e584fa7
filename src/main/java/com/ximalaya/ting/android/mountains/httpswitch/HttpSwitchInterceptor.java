/*
 * OkHttp interceptor that routes a request to another host taken from the IDC groups of its
 * original host. It then tracks failures of that replacement host and reacts to a gateway header
 * in the response. It first asks IDCGroupManager for the host's DomainDetail and rewrites the URL
 * and Host header to the first usable IDC domain. After the call it counts failures per new host,
 * resetting the group after repeated failures. Every response, switched or not, has its x-idc-gw
 * header passed to adjustIdc.
 */
package com.ximalaya.ting.android.mountains.httpswitch;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpSwitchInterceptor implements Interceptor {

    private static final String X_IDC_GW = "x-idc-gw";
    /**
     * Shared singleton; this interceptor reads host state from it and also changes it through
     * resetIdc and adjustIdc.
     */
    IDCGroupManager mIDCGroupManager = IDCGroupManager.getInstance();
    /**
     * Counts failed responses for each replacement host across all requests through this instance;
     * a success removes the entry.
     */
    private Map<String, Integer> errorCountMap = new ConcurrentHashMap<>();

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        String orginHost = request.url().host();
        String orginUrl = request.url().toString();
        Log.d("idc", "\norginHost = " + orginHost);
        Log.d("idc", "orginUrl = " + orginUrl);
        DomainInfo domainInfo = null;

        // 先拿到这个 host 对应的所有 idc 组
        DomainDetail domainDetail = mIDCGroupManager.getDomainDetail(orginHost);

        // 根据 host 进行切换
        if (domainDetail != null && domainDetail.IDC_GROUP.size() != 0) {

            // 获得 idc 组中的最佳 idc
            Log.d("idc", "找到 domainDetail = " + domainDetail);
            // A snapshot is handed to processIdc, so changes to the shared list do not affect this
            // request.
            List<IdcGroup> idcGroupList = new ArrayList<>(domainDetail.IDC_GROUP);
            List<IdcGroup> idcGroups = mIDCGroupManager.processIdc(orginHost, idcGroupList);
            // Candidates are tried in the order processIdc returns them; those with an empty
            // domain are skipped, and the first usable one wins.
            for (IdcGroup idcGroup : idcGroups) {
                String idcDomain = idcGroup.domain;
                Log.d("idc", "找到 idcDomain = " + idcDomain);
                if (TextUtils.isEmpty(idcDomain)) {
                    continue;
                }
                // 构造 改变 host 和 url 的 domainInfo
                domainInfo = createDomainInfo(orginUrl, orginHost, idcDomain);
                if (domainInfo == null) {
                    continue;
                }
                // 构造一个新的 request
                Request.Builder builder = request.newBuilder();
                // 把 url 和 Host 都换成 newHost
                builder.url(domainInfo.url);
                // The Host header is set to the new host as well, so it matches the rewritten URL.
                builder.header("Host", domainInfo.newHost);
                request = builder.build();
                Log.i("idc", "domainInfo=" + domainInfo);
                break;
            }
        }


        // 进行网络请求
        Response response = chain.proceed(request);

        // isSuccessful means a 2xx status. An IOException from proceed escapes before this point
        // and is not counted.
        if (!response.isSuccessful()) {
            // 请求失败
            if (domainInfo != null && !TextUtils.isEmpty(domainInfo.originHost) && !TextUtils.isEmpty(domainInfo.newHost) && !domainInfo.originHost.equals(domainInfo.newHost)) {
                // Locking keeps the read, increment and put together, so concurrent failures are
                // not lost.
                synchronized (errorCountMap) {
                    Integer errorCount = errorCountMap.get(domainInfo.newHost);
                    if (errorCount == null) {
                        errorCount = 1;
                    } else {
                        errorCount = ++errorCount;
                    }
                    Log.d("idc", "请求失败  newHost = " + domainInfo.newHost + "错误次数 errorCount = " + errorCount);
                    if (errorCount > 2) {
                        mIDCGroupManager.resetIdc(domainInfo.originHost);
                    }
                    errorCountMap.put(domainInfo.newHost, errorCount);
                }
            }

        } else {
            // 请求成功
            if (domainInfo != null && !TextUtils.isEmpty(domainInfo.newHost)) {
                // A success for the new host clears its failure count completely.
                Integer errorCount = errorCountMap.get(domainInfo.newHost);
                if (errorCount != null && errorCount > 0) {
                    errorCountMap.remove(domainInfo.newHost);
                    Log.d("idc", "成功，重置错误次数为0. domainInfo.newHost = " + errorCount);
                }
            }
        }

        // Uses the original host, not the replacement, so adjustments apply to the host's group as
        // a whole.
        processResponse(orginHost, response);

        return response;
    }

    @Nullable
    private static DomainInfo createDomainInfo(String url, String originHost, String newHost) {
        // Any null input means no switch, and the interceptor tries the next candidate.
        if (url == null || originHost == null || newHost == null) {
            return null;
        }
        // Only the first occurrence is replaced, which in an absolute URL is the host right after
        // the scheme. originHost is taken as a regular expression, so its dots match any
        // character.
        url = url.replaceFirst(originHost, newHost);
        return new DomainInfo(url, originHost, newHost);
    }

    /**
     * 解析返回的 header 中的 X-IDC-GW 字段，解析后做切换
     *
     */
    private void processResponse(String host, Response httpResponse) {

        if (httpResponse == null || httpResponse.headers() == null) {
            return;
        }

        Headers headers = httpResponse.headers();
        parseIDCSwitch(host, headers);
    }

    private void parseIDCSwitch(String host, Headers headers) {

        // Nothing to do without a host or without headers.
        if (TextUtils.isEmpty(host) || headers == null || headers.size() == 0) {
            return;
        }

        // OkHttp header lookup ignores case, so X-IDC-GW also matches.
        String idcstr = headers.get(X_IDC_GW);
        if (!TextUtils.isEmpty(idcstr)) {
            // "0" means no change; any other non-empty value goes to adjustIdc unchanged.
            if (idcstr.equals("0"))
                return;

            Log.i("idc", "host = " + host + " idcStr = " + idcstr);

            mIDCGroupManager.adjustIdc(idcstr);
        }
    }
}
