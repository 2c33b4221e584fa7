/*
 * Decides whether an upload type needs the file's accessible address: a type qualifies when
 * UploadTypeUtil accepts it, or when the subclass hook isNeedFileUrl returns true for it.
 */
package com.ximalaya.ting.android.upload.common;

import com.ximalaya.ting.android.upload.utils.UploadTypeUtil;

/**
 * 根据不同上传类型来决定是否需要传递文件的可访问地址
 */
public abstract class BaseNeedFileUrlStrategy implements INeedFileUrlStrategy {

    @Override
    public boolean isNeedFileUrlType(String type) {
        return UploadTypeUtil.isNeedFileUrlType(type) || isNeedFileUrl(type);
    }

    /**
     * 子类进行重写的方法
     * @param type
     * @return
     */
    protected abstract boolean isNeedFileUrl(String type);
}
