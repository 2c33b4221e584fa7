/*
 * Lets a caller decide, by upload type name, whether a file URL is needed.
 */
package com.ximalaya.ting.android.upload.common;

public interface INeedFileUrlStrategy {
    boolean isNeedFileUrlType(String type);
}
