/*
 * Stand-in for the config-center client: the real client talks to an outside config-center
 * server that cannot be had here. This one keeps the published data in memory, in this JVM.
 */
package com.taobao.config.client;

import java.util.List;

/**
 * Told the whole current data list of a subscribed dataId.
 */
public interface SubscriberDataObserver {
    void handleData(String dataId, List<Object> datas);
}
