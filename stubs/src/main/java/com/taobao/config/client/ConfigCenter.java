/*
 * Stand-in for the config-center client: the real client talks to an outside config-center
 * server that cannot be had here. This one keeps the published data in memory, in this JVM.
 */
package com.taobao.config.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The in-memory config center: for each group and dataId, the latest datum of every publisher
 * and the subscribers that are told the whole list after each change.
 */
final class ConfigCenter {
    private static final Map<List<String>, Map<Publisher<?>, Object>> data = new HashMap<List<String>, Map<Publisher<?>, Object>>();
    private static final Map<List<String>, Set<Subscriber>> subscribers = new HashMap<List<String>, Set<Subscriber>>();

    private ConfigCenter() {
    }

    static List<String> key(String group, String dataId) {
        return Arrays.asList(group, dataId);
    }

    static synchronized void subscribe(List<String> key, Subscriber subscriber) {
        Set<Subscriber> set = subscribers.get(key);
        if (set == null) {
            set = new LinkedHashSet<Subscriber>();
            subscribers.put(key, set);
        }
        set.add(subscriber);
        subscriber.push(current(key));
    }

    static synchronized void publish(List<String> key, Publisher<?> publisher, Object datum) {
        Map<Publisher<?>, Object> published = data.get(key);
        if (published == null) {
            published = new LinkedHashMap<Publisher<?>, Object>();
            data.put(key, published);
        }
        published.put(publisher, datum);
        Set<Subscriber> set = subscribers.get(key);
        if (set != null) {
            for (Subscriber subscriber : set) {
                subscriber.push(current(key));
            }
        }
    }

    private static List<Object> current(List<String> key) {
        Map<Publisher<?>, Object> published = data.get(key);
        return published == null ? new ArrayList<Object>() : new ArrayList<Object>(published.values());
    }
}
