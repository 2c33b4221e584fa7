/*
 * Stand-in for Walle's WalleChannelReader (com.meituan.android.walle, not served by a registry
 * here). The app is not packaged by Walle, so no APK carries a channel block: the reader answers
 * null, which the callers treat as "no channel".
 */
package com.meituan.android.walle;

import android.content.Context;

public final class WalleChannelReader {
    private WalleChannelReader() {
    }

    public static ChannelInfo getChannelInfo(Context context) {
        return null;
    }
}
