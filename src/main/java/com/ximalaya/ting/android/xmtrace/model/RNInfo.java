package com.ximalaya.ting.android.xmtrace.model;

/** A React Native bundle whose trace config the tracer keeps. */
public class RNInfo {
    public String bundle;
    public String version;

    public RNInfo(String bundle, String version) {
        this.bundle = bundle;
        this.version = version;
    }
}
