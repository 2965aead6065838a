/*
 * Checks the publish and subscribe round trip between ServerSide and ClientSide. Servers built by
 * server() publish their local address under group "test" and a dataId when init() runs. A client
 * built by client() has already subscribed, so it receives each new list and picks from it through
 * a SimpleRandomRouter. Each test uses its own dataId and asserts the exact list its own servers
 * produced.
 */
package com.taobao.loadbalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class ServerClientSideTest {

    /** A ServerSide that counts its hooks. */
    static class CountingServerSide extends ServerSide {
        /**
         * Counts calls of both hooks together: 2 means one publish ran prePublish and
         * afterPublish, and 0 means neither ran.
         */
        int hooks;

        @Override
        protected void prePublish() {
            hooks++;
        }

        @Override
        protected void afterPublish() {
            hooks++;
        }
    }

    /**
     * Nothing is published yet; the caller still has to run init() on the returned server.
     */
    static CountingServerSide server(String dataId, int port) {
        CountingServerSide server = new CountingServerSide();
        IPAddress address = new IPAddress();
        address.setPort(port);
        server.setAddress(address);
        server.setGroup("test");
        server.setDataId(dataId);
        return server;
    }

    /**
     * init() runs here, so the returned client is already subscribed when the test's servers
     * publish.
     */
    static ClientSide client(String dataId, ClientSide client) {
        client.setGroup("test");
        client.setDataId(dataId);
        client.setAddressHandler(new SimpleRandomRouter());
        client.init();
        return client;
    }

    /**
     * The local IP as IPAddress reports it, which begins every published address.
     */
    static String ip() {
        return new IPAddress().getIp();
    }

    @Test
    public void publishedAddressReachesSubscribedClient() {
        ClientSide client = client("publish", new ClientSide());
        // No server has published under "publish" yet, so there is nothing to pick.
        assertNull(client.getAddress());

        CountingServerSide first = server("publish", 8080);
        first.init();
        assertEquals(2, first.hooks);
        assertEquals(Arrays.asList(ip() + ":8080"), client.getAddressList());
        assertEquals(ip() + ":8080", client.getAddress());

        // Port 0 publishes the bare IP with no ":port" suffix, and it is added after the first
        // address.
        server("publish", 0).init();
        assertEquals(Arrays.asList(ip() + ":8080", ip()), client.getAddressList());
        // Excluding the only other address forces the pick onto the bare IP.
        assertEquals(ip(), client.getAddress(Collections.singleton(ip() + ":8080")));
        // Excluding the whole list leaves nothing, which gives null rather than an exception.
        assertNull(client.getAddress(client.getAddressList()));
    }

    @Test
    public void excludeAndIncludeListsStopThePublishAndItsHooks() {
        ClientSide client = client("lists", new ClientSide());
        String ip = ip();

        CountingServerSide excluded = server("lists", 1);
        excluded.setExcludeIpList(new HashSet<String>(Arrays.asList(ip)));
        excluded.setIncludeIpListWithEnding(new HashSet<String>(Arrays.asList(ip)));
        excluded.init();
        CountingServerSide notIncluded = server("lists", 2);
        notIncluded.setIncludeIpListWithEnding(new HashSet<String>(Arrays.asList(ip + "9")));
        notIncluded.init();
        // Neither server published and neither ran a hook. The first is blocked because an exact
        // exclude match wins even though the include list also matches. The second is blocked
        // because ip + "9" is not an ending of ip.
        assertEquals(0, excluded.hooks + notIncluded.hooks);
        assertEquals(0, client.getAddressList().size());

        // The exclude list needs an exact match; the include list only a matching ending.
        CountingServerSide published = server("lists", 3);
        // ip.substring(1) differs from ip, so the exclude entry does not block. The IP does end
        // with it, so the include check passes, and "no-match" shows that one matching entry is
        // enough.
        published.setExcludeIpList(new HashSet<String>(Arrays.asList(ip.substring(1))));
        published.setIncludeIpListWithEnding(new HashSet<String>(Arrays.asList("no-match", ip.substring(1))));
        published.init();
        assertEquals(2, published.hooks);
        assertEquals(Arrays.asList(ip + ":3"), client.getAddressList());
    }

    @Test
    public void filteredPushReplacesListAndSpecifiedAddressOverrides() {
        ClientSide client = client("filter", new ClientSide() {
            @Override
            protected List<String> filterAddress(List<String> addrList) {
                List<String> kept = new ArrayList<String>(addrList);
                kept.remove(ip() + ":2");
                return kept;
            }
        });
        server("filter", 1).init();
        server("filter", 2).init();
        server("filter", 3).init();
        // The kept list is the filtered one, in published order.
        assertEquals(Arrays.asList(ip() + ":1", ip() + ":3"), client.getAddressList());

        // A specified address takes precedence over the router's list.
        client.setSpecifedAddress("http://localhost:8081");
        assertEquals("http://localhost:8081", client.getAddress());
        // Excluding an address other than the specified one leaves the specified one chosen.
        assertEquals("http://localhost:8081", client.getAddress(Collections.singleton(ip() + ":1")));
        // Excluding the specified address gives null; it does not fall back to the pushed list.
        assertNull(client.getAddress(Collections.singleton("http://localhost:8081")));
    }
}
