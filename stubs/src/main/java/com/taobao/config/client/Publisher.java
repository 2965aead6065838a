/*
 * Stand-in for the config-center client: the real client talks to an outside config-center
 * server that cannot be had here. This one keeps the published data in memory, in this JVM.
 */
package com.taobao.config.client;

/**
 * A registered publisher. Each publish replaces its own datum in the list of its group and dataId.
 */
public class Publisher<T> {
    private final PublisherRegistration<T> registration;

    Publisher(PublisherRegistration<T> registration) {
        this.registration = registration;
    }

    public void publish(T datum) {
        ConfigCenter.publish(ConfigCenter.key(registration.group, registration.dataId), this, datum);
    }
}
