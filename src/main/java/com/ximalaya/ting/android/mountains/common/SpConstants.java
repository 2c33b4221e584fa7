/*
 * Shared key string constant; FIRST_IN_APP_PERMISSION is its only entry.
 */
package com.ximalaya.ting.android.mountains.common;

public class SpConstants {
    public static final String FIRST_IN_APP_PERMISSION = "first_in_app_permission";
}
