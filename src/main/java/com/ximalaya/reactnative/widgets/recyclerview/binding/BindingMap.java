package com.ximalaya.reactnative.widgets.recyclerview.binding;

import com.facebook.react.bridge.JavaOnlyMap;

/**
 * Props built on the Java side for a bound view: a map the UI manager accepts as it is.
 */
public class BindingMap extends JavaOnlyMap {
}
