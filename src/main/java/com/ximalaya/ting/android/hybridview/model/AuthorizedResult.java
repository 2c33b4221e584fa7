package com.ximalaya.ting.android.hybridview.model;

/**
 * The server's answer to an API list check: ret 0 means authorised.
 */
public class AuthorizedResult {
    public int ret;
    public String msg;
}
