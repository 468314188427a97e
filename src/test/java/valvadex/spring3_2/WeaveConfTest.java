/*
 * Checks that ConfObserver.run re-reads system properties into WeaveConf:
 * springboot_header_exchange_enabled goes false when undertow and the reactor handler are both off
 * and turns true once the reactor handler is on, and the mtidConnectCount instance survives
 * reloads.
 */
package valvadex.spring3_2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import valvadex.lang.conf.ConfObserver;
import valvadex.util.LongIntLinkedMap;

class WeaveConfTest {

    @Test
    void reloadReachesWeaveConfThroughItsObserver() {
        // Kept to check that the reloads reuse this same map instance.
        LongIntLinkedMap map = WeaveConf.mtidConnectCount;
        System.setProperty("trace_kafka_tx_count", "7");
        System.setProperty("springboot_undertow_enabled", "false");
        System.setProperty("springboot_reactor_handler_enabled", "false");
        try {
            ConfObserver.run();
            assertEquals(7, WeaveConf.trace_kafka_tx_count);
            assertFalse(WeaveConf.springboot_header_exchange_enabled);
            System.setProperty("springboot_reactor_handler_enabled", "true");
            ConfObserver.run();
            assertTrue(WeaveConf.springboot_header_exchange_enabled);
            assertSame(map, WeaveConf.mtidConnectCount);
        } finally {
            System.clearProperty("trace_kafka_tx_count");
            System.clearProperty("springboot_undertow_enabled");
            System.clearProperty("springboot_reactor_handler_enabled");
            ConfObserver.run();
        }
    }
}
