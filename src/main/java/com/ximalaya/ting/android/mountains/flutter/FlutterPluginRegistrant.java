/*
 * Registers Flutter platform channels against a plugin registry. registerPlugins wraps the
 * registry in XMFlutterPlatformProviders, whose list holds a single XMPluginsProvider, and
 * register calls register() on each non-null entry in list order. A null or empty list registers
 * nothing.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.ting.android.mountains.flutter.plugins.base.IXMFlutterPlatformProviders;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMFlutterChannelRegister;

import io.flutter.plugin.common.PluginRegistry;

import java.util.Arrays;
import java.util.List;

public class FlutterPluginRegistrant {
    public static void register(IXMFlutterPlatformProviders platformProviders) {
        List<? extends XMFlutterChannelRegister> flutterChannelList = platformProviders.getFlutterChannelList();
        if (flutterChannelList == null || flutterChannelList.isEmpty()) {
            return;
        }
        for (XMFlutterChannelRegister xmChannelRegister : flutterChannelList) {
            // Null entries are skipped rather than stopping the loop.
            if (xmChannelRegister != null) {
                xmChannelRegister.register();
            }
        }

    }

    public static void registerPlugins(PluginRegistry pluginRegistry) {
        register(new XMFlutterPlatformProviders(pluginRegistry));
    }

    public static class XMFlutterPlatformProviders implements IXMFlutterPlatformProviders {
        private final PluginRegistry pluginRegistry;

        public XMFlutterPlatformProviders(PluginRegistry pluginRegistry) {
            this.pluginRegistry = pluginRegistry;
        }


        @Override
        public List<? extends XMFlutterChannelRegister> getFlutterChannelList() {
            // Arrays.asList returns a fixed-size list, and each call creates a new
            // XMPluginsProvider for the stored registry.
            return Arrays.asList(new XMPluginsProvider(pluginRegistry));
        }

    }
}
