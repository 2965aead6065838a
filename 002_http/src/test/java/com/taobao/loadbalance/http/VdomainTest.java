/*
 * Checks, through the in-memory config center, that a vdomain client sees what a vdomain server
 * publishes for the same vdomain, and how a client filters or replaces published addresses. The
 * clients are built and initialised before anything is published, so they get the addresses when
 * later publishes are pushed to them.
 */
package com.taobao.loadbalance.http;

import static org.junit.Assert.assertEquals;

import com.taobao.config.client.Publisher;
import com.taobao.config.client.PublisherRegistrar;
import com.taobao.config.client.PublisherRegistration;
import com.taobao.loadbalance.IPAddress;
import com.taobao.loadbalance.SimpleRandomRouter;

import java.util.Arrays;

import org.junit.Test;

public class VdomainTest {

    /**
     * Registers the client in the group both tests publish to; a null target leaves the client's
     * default target in place.
     */
    private static VdomainClientSide client(String vdomain, String targetIpAndPort) {
        VdomainClientSide client = new VdomainClientSide();
        client.setGroup("vdomain-test");
        client.setVdomain(vdomain);
        if (targetIpAndPort != null) {
            client.setTargetIpAndPort(targetIpAndPort);
        }
        client.setAddressHandler(new SimpleRandomRouter());
        client.init();
        return client;
    }

    @Test
    public void serverAndClientMeetOnTheVdomainDataId() {
        VdomainClientSide client = client("shop.example", null);
        VdomainServerSide server = new VdomainServerSide();
        IPAddress address = new IPAddress();
        address.setPort(8080);
        server.setAddress(address);
        server.setGroup("vdomain-test");
        // The dataId differs from the vdomain, yet the client is expected to see the address, so
        // the match rests on the vdomain.
        server.setDataId("unused");
        server.setVdomain("shop.example");
        server.init();
        assertEquals(Arrays.asList(address.getIp() + ":8080"), client.getAddressList());
    }

    @Test
    public void dailyVdomainKeepsOnly192168AddressesOrTheTarget() {
        String vdomain = "shop.daily.internal.example";
        VdomainClientSide daily = client(vdomain, null);
        VdomainClientSide targeted = client(vdomain, "http://localhost:8081");
        PublisherRegistration<String> registration = new PublisherRegistration<String>("test", "httpbalance.vdomain." + vdomain);
        registration.setGroup("vdomain-test");
        for (String published : new String[] { "http://10.1.2.3:80", "http://192.168.7.8:80", "192.168.7.9:80" }) {
            // A new publisher is used for each address because the config center keeps one datum
            // per publisher, so reusing one would replace the earlier address.
            Publisher<String> publisher = PublisherRegistrar.register(registration);
            publisher.publish(published);
        }
        // Of the three, only the address with both the http scheme and a 192.168 host is expected
        // to remain.
        assertEquals(Arrays.asList("http://192.168.7.8:80"), daily.getAddressList());
        // With a target set, the client is expected to list only that target and none of the
        // published addresses.
        assertEquals(Arrays.asList("http://localhost:8081"), targeted.getAddressList());
    }
}
