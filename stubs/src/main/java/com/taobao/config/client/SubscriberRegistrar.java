/*
 * Stand-in for the config-center client: the real client talks to an outside config-center
 * server that cannot be had here. This one keeps the published data in memory, in this JVM.
 */
package com.taobao.config.client;

/**
 * Registers subscribers with the in-memory config center.
 */
public class SubscriberRegistrar {
    public static Subscriber register(SubscriberRegistration registration) {
        return new Subscriber(registration);
    }
}
