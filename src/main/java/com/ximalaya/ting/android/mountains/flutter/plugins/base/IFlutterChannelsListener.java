/*
 * Contract for a channel register: it lists method-handler classes, registers and unregisters
 * them, and checks whether a plugin registry already has it.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.base;

import io.flutter.plugin.common.PluginRegistry;

import java.util.List;

public interface IFlutterChannelsListener {

    List<? extends Class<? extends XMMethodChannel.XMMethodCallHandler>> getXMFlutterMethods();

    void register();

    void unRegister();

    boolean alreadyRegisteredWith(PluginRegistry registry);
}
