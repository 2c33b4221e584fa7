/*
 * Supplies per-URI cookie and user-agent values, which Injection prefers over its own.
 */
package com.ximalaya.ting.android.clean.remote;

public interface IHttpHeaderProvider {
    String getCookie(String uri);

    String getUserAgent(String uri);
}
