/*
 * Base for one group of Flutter method handlers. A subclass supplies the handler classes through
 * getXMFlutterMethods, and register hands this object to a private XMMethodChannel, which builds
 * one channel per class. register first checks whether this class's name is already a plugin in
 * the registry, so a second call on the same registry does nothing.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.base;

import io.flutter.plugin.common.PluginRegistry;

public abstract class XMFlutterChannelRegister implements IFlutterChannelsListener {

    protected final PluginRegistry registry;

    private XMMethodChannel methodChannel = new XMMethodChannel();

    protected XMFlutterChannelRegister(PluginRegistry registry) {
        this.registry = registry;
    }

    public void register() {
        if (this.alreadyRegisteredWith(this.registry)) {
            return;
        }

        methodChannel.registerFlutterChannels(this, this.registry);
    }


    public boolean alreadyRegisteredWith(PluginRegistry registry) {
        String name;
        try {
            name = this.getClass().getCanonicalName();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                name = this.getClass().getName();
            } catch (Exception e1) {
                e1.printStackTrace();
                name = "xmlyFlutter";
            }
        }
        if (registry.hasPlugin(name)) {
            return true;
        } else {
            // Claims the name through registrarFor so the next hasPlugin check on this registry
            // reports it.
            registry.registrarFor(name);
            return false;
        }

    }


    public void unRegister() {
        if (methodChannel != null) {
            methodChannel.unRegister();
        }
    }
}
