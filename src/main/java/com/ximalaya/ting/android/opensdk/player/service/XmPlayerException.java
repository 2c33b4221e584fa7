package com.ximalaya.ting.android.opensdk.player.service;

/**
 * A playback failure: the media player's what/extra codes, or a sound without a play URL.
 */
public class XmPlayerException extends Exception {
    private final int what;
    private final int extra;

    public XmPlayerException(int what, int extra, String message) {
        super(message);
        this.what = what;
        this.extra = extra;
    }

    public int getWhat() {
        return what;
    }

    public int getExtra() {
        return extra;
    }
}
