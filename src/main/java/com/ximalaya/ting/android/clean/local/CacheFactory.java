/*
 * Declares an empty class with no fields or methods.
 */
package com.ximalaya.ting.android.clean.local;

public class CacheFactory {

}
