package com.ximalaya.ting.android.mountains.utils;

import java.util.Collection;

public class ToolUtil {

    public static boolean isEmptyCollects(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
