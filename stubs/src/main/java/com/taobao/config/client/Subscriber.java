/*
 * Stand-in for the config-center client: the real client talks to an outside config-center
 * server that cannot be had here. This one keeps the published data in memory, in this JVM.
 */
package com.taobao.config.client;

import java.util.List;

/**
 * A registered subscriber. Its observer gets the current list when it is set, and again after
 * every publish under the same group and dataId.
 */
public class Subscriber {
    private final SubscriberRegistration registration;
    private SubscriberDataObserver observer;

    Subscriber(SubscriberRegistration registration) {
        this.registration = registration;
    }

    public void setDataObserver(SubscriberDataObserver observer) {
        this.observer = observer;
        ConfigCenter.subscribe(ConfigCenter.key(registration.group, registration.dataId), this);
    }

    void push(List<Object> datas) {
        observer.handleData(registration.dataId, datas);
    }
}
