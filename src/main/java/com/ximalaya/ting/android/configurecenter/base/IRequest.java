package com.ximalaya.ting.android.configurecenter.base;

/** A part of the configure center that requests the server. */
public interface IRequest {
    /** Time of the last answered request, in millis. */
    long getLastUpdateTime();
}
