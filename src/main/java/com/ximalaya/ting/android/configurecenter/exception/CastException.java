package com.ximalaya.ting.android.configurecenter.exception;

/** An item's value is not of the type asked for. */
public class CastException extends Exception {
}
