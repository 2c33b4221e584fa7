/*
 * Strategy that adds no types of its own, so only UploadTypeUtil's built-in rule decides whether a
 * type needs the file address.
 */
package com.ximalaya.ting.android.upload.common;

public class DefaultNeedFileUrlStrategy extends BaseNeedFileUrlStrategy {

    /**
     * 默认不做特殊处理
     *
     * @param type
     * @return
     */
    @Override
    protected boolean isNeedFileUrl(String type) {
        return false;
    }
}
