/*
 * A plain value holder that CacheStore builds on each put; Gson writes it to disk and reads it
 * back field by field, so the field names are the JSON keys in the stored files.
 */
package com.ximalaya.ting.httpclient.internal.cache;

import java.util.Map;

/**
 * One stored answer with the request parameters and headers it was fetched with.
 */
public class CacheEntry {
    /**
     * Milliseconds since the epoch at the moment CacheStore stored the entry.
     */
    long timestamp;
    int statusCode;
    String body;
    Map<String, String> headers;
    /**
     * The request's params and headers as strings, which a cache control's matcher compares in
     * CacheStore.find.
     */
    Map<String, String> requestParams;
    Map<String, String> requestHeaders;

    public CacheEntry(long timestamp, int statusCode, String body, Map<String, String> headers,
                      Map<String, String> requestParams, Map<String, String> requestHeaders) {
        this.timestamp = timestamp;
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
        this.requestParams = requestParams;
        this.requestHeaders = requestHeaders;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getRequestParams() {
        return requestParams;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }
}
