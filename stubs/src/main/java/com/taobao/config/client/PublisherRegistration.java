/*
 * Stand-in for the config-center client: the real client talks to an outside config-center
 * server that cannot be had here. This one keeps the published data in memory, in this JVM.
 */
package com.taobao.config.client;

/**
 * What a publisher publishes under: a dataId in a group. The id only
 * names the registration; this stand-in does not keep it.
 */
public class PublisherRegistration<T> {
    final String dataId;
    String group;

    public PublisherRegistration(String publisherId, String dataId) {
        this.dataId = dataId;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
