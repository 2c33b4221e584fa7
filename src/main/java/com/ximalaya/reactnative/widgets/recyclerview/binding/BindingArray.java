/*
 * Copies a Java list into a bridge array. Boolean is checked before Number, and every number is
 * pushed as a double, so an Integer 3 arrives as 3.0.
 */
package com.ximalaya.reactnative.widgets.recyclerview.binding;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

/**
 * An array prop built on the Java side; its elements are booleans, numbers, maps and arrays.
 */
public class BindingArray extends JavaOnlyArray {

    public static BindingArray fromList(List<Object> list) {
        BindingArray array = new BindingArray();
        // Any other element, such as a String or null, matches no branch and is skipped, so the
        // array can be shorter than the list.
        for (Object value : list) {
            if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof WritableMap) {
                array.pushMap((WritableMap) value);
            } else if (value instanceof WritableArray) {
                array.pushArray((WritableArray) value);
            }
        }
        return array;
    }
}
