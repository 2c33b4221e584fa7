/*
 * Gives Flutter-side code the host Application and a debug flag.
 */
package com.ximalaya.ting.android.mountains.flutter.interfaces;

import android.app.Application;

public interface IPlatform {

    boolean isDebug();

    Application getApplication();
}
