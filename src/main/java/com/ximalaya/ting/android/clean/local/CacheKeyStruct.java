/*
 * Derives cache keys from a request URI and its parameter string. getCacheTarget hashes the two
 * together with MD5. isMultiPageReq checks whether the URI carries the paging query parameters
 * named by Injection, offset and count. For a page past the first, getCacheStrategy returns the
 * key that the same request would get with offset set to 0, so a later page can be linked to its
 * first page.
 */
package com.ximalaya.ting.android.clean.local;

import android.net.Uri;
import android.text.TextUtils;

import com.ximalaya.ting.android.clean.utils.MD5Tool;
import com.ximalaya.ting.android.clean.utils.UriUtils;

public class CacheKeyStruct {

    private String mUri;
    private String mParamsString;

    private String OFFSET;
    private String COUNT;

    // 提供各种可能的分页offset,count
    public CacheKeyStruct(String uri, String paramsString) {
        this.mUri = uri;
        this.mParamsString = paramsString;

        OFFSET = Injection.getPageOffsetFilter();
        COUNT = Injection.getPageCountFilter();
    }

    public String uri() {
        return mUri;
    }

    public String paramsString() {
        return mParamsString;
    }

    // 以请求的uri和参数信息 获取缓存的唯一标识
    public String getCacheTarget() {
        if (TextUtils.isEmpty(mUri))
            return "";

        // 当url相同 & 请求参数相同的情况下，通过MD5保证key具有唯一性
        return MD5Tool.md5((mUri + mParamsString).getBytes());
    }

    /**
     * Either paging parameter is enough, so a URI like list?count=20 with no offset still counts
     * as paged.
     */
    public boolean isMultiPageReq() {
        if (TextUtils.isEmpty(mUri))
            return false;

        Uri uri = Uri.parse(mUri);
        String offset = uri.getQueryParameter(OFFSET);
        String count = uri.getQueryParameter(COUNT);

        if (!TextUtils.isEmpty(offset))
            return true;

        return !TextUtils.isEmpty(count);
    }

    // 仅用来 分页请求下的首页非0请求时的缓存判别
    public String getCacheStrategy() {
        if (TextUtils.isEmpty(mUri))
            return null;

        Uri uri = Uri.parse(mUri);
        String offset = uri.getQueryParameter(OFFSET);
        String count = uri.getQueryParameter(COUNT);

        if (TextUtils.isEmpty(offset))
            return null;

        // For offset=40 the offset is replaced with 0 and hashed with the params, giving the first
        // page's key; offset 0 yields null, and a non-numeric offset throws NumberFormatException.
        if (Integer.valueOf(offset) > 0) {
            String headUrl = UriUtils.replaceUriValue(mUri, OFFSET, "0");
            return MD5Tool.md5((headUrl + mParamsString).getBytes());
        }

        return null;
    }
}
