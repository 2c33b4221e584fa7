package com.ximalaya.ting.android.configurecenter.exception;

/** No value, or none of the asked type, for a group and key. */
public class NonException extends Exception {
}
