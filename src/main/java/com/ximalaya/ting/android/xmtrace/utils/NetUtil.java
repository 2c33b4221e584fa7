/*
 * Sends the tracer's HTTP requests: uploadFile and uploadDebugData POST a body and get issues a
 * GET. All three use open for setup and read for the response. open prefers a connection from the
 * param provider and otherwise falls back to a plain URL connection. It then sets 15-second
 * timeouts and copies the provider's headers. read returns the body only for 2xx codes and null
 * otherwise, and it disconnects in every case.
 */
package com.ximalaya.ting.android.xmtrace.utils;

import com.ximalaya.ting.android.xmtrace.IParamProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** HTTP for the tracer: plain HttpURLConnection, or the one the host's param provider hands out. */
public class NetUtil {

    /** POSTs the encrypted batch; returns the response body, or null on a non-2xx answer. */
    public static String uploadFile(byte[] data, String url, IParamProvider provider) throws IOException {
        return post(url, data, "application/octet-stream", provider);
    }

    public static String uploadDebugData(String url, String json, IParamProvider provider) throws IOException {
        // Encodes the JSON as UTF-8; a null json throws NullPointerException before any connection
        // is opened.
        return post(url, json.getBytes(StandardCharsets.UTF_8), "application/json", provider);
    }

    public static String get(String url, IParamProvider provider) throws IOException {
        HttpURLConnection cnn = open(url, provider);
        cnn.setRequestMethod("GET");
        return read(cnn);
    }

    private static String post(String url, byte[] body, String type, IParamProvider provider) throws IOException {
        HttpURLConnection cnn = open(url, provider);
        cnn.setRequestMethod("POST");
        cnn.setDoOutput(true);
        cnn.setRequestProperty("Content-Type", type);
        // On a write failure the connection is disconnected before rethrowing, because read, which
        // normally disconnects, is never reached.
        try (OutputStream out = cnn.getOutputStream()) {
            out.write(body);
        } catch (IOException e) {
            cnn.disconnect();
            throw e;
        }
        return read(cnn);
    }

    private static HttpURLConnection open(String url, IParamProvider provider) throws IOException {
        // The timeouts and headers below are also applied to a provider-supplied connection,
        // replacing any it set for the same keys.
        HttpURLConnection cnn = provider == null ? null : provider.getHttpURLConnection(url, null);
        if (cnn == null) {
            cnn = (HttpURLConnection) new URL(url).openConnection();
        }
        cnn.setConnectTimeout(15000);
        cnn.setReadTimeout(15000);
        Map<String, String> headers = provider == null ? null : provider.getHeader();
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                cnn.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        return cnn;
    }

    private static String read(HttpURLConnection cnn) throws IOException {
        try {
            int code = cnn.getResponseCode();
            // A non-2xx answer returns null without reading the body; the finally block still
            // disconnects.
            if (code < 200 || code >= 300) return null;
            InputStream in = cnn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return bos.toString("UTF-8");
        } finally {
            cnn.disconnect();
        }
    }
}
