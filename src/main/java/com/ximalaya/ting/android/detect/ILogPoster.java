package com.ximalaya.ting.android.detect;

/** Receives the reasons the device check gives for its answer. */
public interface ILogPoster {
    void postMessage(String message);
}
