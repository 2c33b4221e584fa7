/*
 * Annotation holding one or more route host strings; with no retention declared, it keeps the
 * default class retention.
 */
package com.ximalaya.ting.android.mountains.flutter.interfaces;

public @interface FlutterRoute {
    String[] host();
}
