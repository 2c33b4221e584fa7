package com.ximalaya.ting.android.configurecenter.base;

import java.util.Map;

/** Supplied by the app: signs requests and gives their headers and common parameters. */
public interface ICreateSignature {
    String createSignature(Map<String, String> params);

    /** A fresh, mutable map on each call. */
    Map<String, String> getRequestHeader();

    /** A fresh, mutable map on each call. */
    Map<String, String> getCommonSignatureElement();

    /** A fresh, mutable map on each call. */
    Map<String, String> getRequestParams();
}
