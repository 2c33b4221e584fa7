package com.ximalaya.ting.android.xmutil;

/**
 * Tells the channel the app was shipped through.
 */
public interface IChannelProvider {
    String getChannelInApk();
}
