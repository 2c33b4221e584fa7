/*
 * Interface returning a location as text; the implementer decides its source.
 */
package com.ximalaya.ting.android.upload.collect;

/**
 * Implementations supply the text that getLocation returns.
 */
public interface ILocationFetcher {
    String getLocation();
}
