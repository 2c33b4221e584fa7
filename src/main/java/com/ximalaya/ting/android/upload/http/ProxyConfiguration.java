package com.ximalaya.ting.android.upload.http;

/**
 * A proxy for the upload requests (Configuration.Builder.proxy).
 */
public final class ProxyConfiguration {
}
