/*
 * Contract for a screen hosting a FlutterView, which is told when it moves to the foreground or
 * the background.
 */
package com.ximalaya.ting.android.mountains.flutter.interfaces;

import io.flutter.view.FlutterView;

public interface IFlutterContainer {

    /**
     * 获取FlutterView实例
     */
    FlutterView getFlutterView();

    /**
     * 容器显示时，比如从后台切换到前台。
     */
    void onContainerShown();

    /**
     * 容器隐藏时，比如从前台切换到后台。
     */
    void onContainerHidden();

}
