package com.ximalaya.ting.android.upload.http;

/**
 * A caller's own source of upload tokens (Configuration.Builder.tokenFetcher).
 */
public interface ITokenFetcher {
}
