/*
 * Minimal request contract: the only thing required is a url.
 */
package com.ximalaya.ting.android.data;

public interface IRequest {
    String url();
}
