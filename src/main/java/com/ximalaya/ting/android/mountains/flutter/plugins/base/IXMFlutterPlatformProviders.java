/*
 * Supplies the channel registers, each one carrying a group of Flutter method handlers.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.base;

import java.util.List;

public interface IXMFlutterPlatformProviders {


    List<? extends XMFlutterChannelRegister> getFlutterChannelList();
}
