/*
 * Checks that SimpleRandomRouter picks uniformly among the addresses left after exclusion and
 * gives null when none remain.
 */
package com.taobao.loadbalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SimpleRandomRouterTest {

    @Test
    public void picksEvenlyAmongAddressesNotExcluded() {
        SimpleRandomRouter router = new SimpleRandomRouter();
        router.setAddressList(Arrays.asList("a", "b", "c", "d"));
        Map<String, Integer> counts = new HashMap<String, Integer>();
        // With "d" excluded, 3000 picks over three addresses expect about 1000 each; the bounds
        // 800 to 1200 allow for random spread.
        for (int i = 0; i < 3000; i++) {
            String address = router.getAddress(Arrays.asList("d"));
            counts.put(address, counts.containsKey(address) ? counts.get(address) + 1 : 1);
        }
        assertEquals(3, counts.size());
        for (int count : counts.values()) {
            assertTrue("uneven: " + counts, count > 800 && count < 1200);
        }
        // Only "b" is left, so the pick is certain.
        assertEquals("b", router.getAddress(Arrays.asList("a", "c", "d")));
    }

    @Test
    public void givesNullWhenNoAddressIsLeft() {
        SimpleRandomRouter router = new SimpleRandomRouter();
        // A router with no list set yet gives null.
        assertNull(router.getAddress());
        router.setAddressList(Collections.<String>emptyList());
        assertNull(router.getAddress());
        router.setAddressList(Arrays.asList("a", "b"));
        // The order of the exclusion list does not matter.
        assertNull(router.getAddress(Arrays.asList("b", "a")));
    }
}
