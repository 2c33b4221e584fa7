/*
 * Declares a chainable trace builder: each setter and event call returns an ITrace so calls can be
 * strung together, and createTrace, which returns nothing, is the call that ends such a chain.
 */
package com.ximalaya.ting.android.xmtrace;

import java.util.Map;

/** A trace built by code (as opposed to one matched from the config). */
public interface ITrace {
    ITrace setUserId(String userIdName, long userId);

    ITrace setUserId(long userId);

    ITrace setServiceId(String serviceId);

    ITrace setMetaId(int metaId);

    ITrace appStart(int type);

    ITrace addGRes(String name, Map<String, String> props);

    ITrace pageView(int metaId, String currPage);

    ITrace pageView(int metaId, String currPage, Map<String, String> props);

    ITrace pageExit(int metaId, String currPage);

    ITrace pageExit(int metaId, String currPage, Map<String, String> props);

    ITrace pageExit2(int metaId);

    ITrace pageExit2(int metaId, Map<String, String> props);

    ITrace immediatelyUpload();

    /**
     * Returns void, so it can only come last in a chain of the calls above.
     */
    void createTrace();
}
