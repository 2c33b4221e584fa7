/*
 * Declares what a host app supplies to the tracing code: identity and on/off switches, HTTP
 * transport for uploads, A/B test strings, sinks for logs and trace data, header and extra maps,
 * sampling and page-show notices.
 */
package com.ximalaya.ting.android.xmtrace;

import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.OkHttpClient;

public interface IParamProvider {
    long getUid();

    boolean open();

    int getOneTimeUploadNum();

    HttpURLConnection getHttpURLConnection(String url, HttpCnnCallback callback);
    OkHttpClient getHttpClient(String traceUrl);

    String getClientAbTest();

    String getServerAbTest();

    void postLog(String msg, String type, String traceId);

    void postLog(String event, String msg, Map<String, Object> fields);

    @Deprecated
    void saveTraceData(final String clientTraceString);

    void saveTraceData(String name, String any, String clientTraceString);

    Map<String, String> getHeader();

    Map<String, String> getExt();

    boolean inSampling();

    void onPageShow(long ts, String page);

    /**
     * Callback type taken by getHttpURLConnection, through which a connection can be handed to
     * onHttpCnn.
     */
    public interface HttpCnnCallback {
        void onHttpCnn(HttpURLConnection cnn);
    }
}
