/*
 * Stand-in for the MiPush SDK's PushConfiguration: which vendor channels registration opens.
 */
package com.xiaomi.mipush.sdk;

public class PushConfiguration {

    boolean hms, cos, ftos;

    public static class PushConfigurationBuilder {
        private final PushConfiguration configuration = new PushConfiguration();

        public PushConfigurationBuilder openHmsPush(boolean open) { configuration.hms = open; return this; }
        public PushConfigurationBuilder openCOSPush(boolean open) { configuration.cos = open; return this; }
        public PushConfigurationBuilder openFTOSPush(boolean open) { configuration.ftos = open; return this; }
        public PushConfiguration build() { return configuration; }
    }
}
