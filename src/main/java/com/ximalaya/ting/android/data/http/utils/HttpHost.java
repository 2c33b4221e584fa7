/*
 * Value object for a host name and optional port; equality and hash cover both fields, so it can
 * serve as a hash map key.
 */
package com.ximalaya.ting.android.data.http.utils;

import java.util.Objects;

/**
 * A host name and port (-1 when none is given), usable as a map key.
 */
public class HttpHost {
    private final String hostName;
    private final int port;

    public HttpHost(String hostName) {
        // -1 marks "no port", so new HttpHost("a") equals new HttpHost("a", -1) but not new
        // HttpHost("a", 80).
        this(hostName, -1);
    }

    public HttpHost(String hostName, int port) {
        this.hostName = hostName;
        this.port = port;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HttpHost)) {
            return false;
        }
        HttpHost other = (HttpHost) o;
        // instanceof rejects null and other types; Objects.equals lets two null host names match,
        // and the name comparison is case-sensitive, so "A" and "a" differ.
        return port == other.port && Objects.equals(hostName, other.hostName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostName, port);
    }
}
