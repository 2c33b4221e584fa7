/*
 * The fields have no setters and no constructor, so only a reflective mapper can fill them,
 * matching the snake_case field names to the response keys. Any field the response lacks stays
 * null, and client_os_type stays 0.
 */
package com.ximalaya.ting.android.mountains.common;

/**
 * The app's registration with the open platform, as GET /authorize/params returns it in "data".
 */
public class LoginParam {
    private String fromUri;
    private String loginUri;
    private int client_os_type;
    private String response_type;
    private String client_secret;
    private String redirect_uri;
    private String state;
    private String client_id;

    public String getFromUri() {
        return fromUri;
    }

    public String getLoginUri() {
        return loginUri;
    }

    public int getClient_os_type() {
        return client_os_type;
    }

    public String getResponse_type() {
        return response_type;
    }

    public String getClient_secret() {
        return client_secret;
    }

    public String getRedirect_uri() {
        return redirect_uri;
    }

    public String getState() {
        return state;
    }

    public String getClient_id() {
        return client_id;
    }
}
