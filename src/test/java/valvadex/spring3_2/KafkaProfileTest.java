/*
 * Tests three parts of KafkaProfile: writing multi-trace headers on send, drawing a multi-trace id
 * from the sampling settings, and recording received headers as a MessageStep. After each test the
 * static sampling settings and the header property go back to their defaults.
 */
package valvadex.spring3_2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;

class KafkaProfileTest {

    @AfterEach
    void reset() {
        ConfMTrace.mtrace_rate = 100;
        ConfMTrace.mtrace_alltx_enabled = false;
        System.clearProperty("trace_kafka_header_enabled");
    }

    private static String text(Headers headers, String key) {
        return new String(headers.lastHeader(key).value());
    }

    @Test
    void sendKafkaHeaderAddsMultiTraceHeadersOnlyInsideTransaction() {
        RecordHeaders headers = new RecordHeaders();
        // With no transaction the result is 0 and no header is added.
        assertEquals(0, KafkaProfile.sendKafkaHeader(headers));
        assertEquals(0, headers.toArray().length);
        TraceContext ctx = TxTrace.startTx("producer");
        ctx.mtid = 5;
        long stepId = KafkaProfile.sendKafkaHeader(headers);
        TxTrace.endTx(ctx, null);
        assertEquals(TraceContext.transferPOID(), text(headers, ConfMTrace._trace_mtrace_poid_key));
        assertEquals("producer", text(headers, ConfMTrace._trace_mtrace_spec_key1));
        // The caller value is "mtid,txid,stepId", here "5," then the txid and the returned step
        // id.
        assertEquals("5," + ctx.txid + "," + stepId, text(headers, ConfMTrace._trace_mtrace_caller_key));
    }

    @Test
    void createIdFollowsRateAllTxAndTheKeyDigits() {
        // With alltx on, rate 0 must give 0 and rate 1 a non-zero id.
        ConfMTrace.mtrace_alltx_enabled = true;
        ConfMTrace.mtrace_rate = 0;
        assertEquals(0, KafkaProfile.createId());
        ConfMTrace.mtrace_rate = 1;
        assertNotEquals(0, KafkaProfile.createId());
        ConfMTrace.mtrace_alltx_enabled = false;
        ConfMTrace.mtrace_rate = 30;
        Set<Boolean> sampled = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            long id = KafkaProfile.createId();
            sampled.add(id != 0);
            // A sampled id must have id / 100 % 100 below the rate: 2912 gives 29 and passes at
            // 30, while 4512 gives 45 and would fail.
            assertTrue(id == 0 || id / 100 % 100 < 30);
        }
        // Over 200 draws at rate 30, both sampled and unsampled results must occur.
        assertEquals(2, sampled.size());
    }

    @Test
    void headerStepCutsLongValuesShowsNullAndHidesIgnoredKeys() {
        System.setProperty("trace_kafka_header_enabled", "true");
        ConfTrace.trace_http_header_ignore_keys.add("secret");
        RecordHeaders headers = new RecordHeaders();
        // 2000 characters, which the step must cut to the first 1024.
        headers.add("long", "a".repeat(2000).getBytes());
        // A null value must show as "none=null".
        headers.add("none", null);
        // An ignored key must have its value shown as "#".
        headers.add("secret", "x".getBytes());
        // Built directly rather than started, so it is not live; recvKafkaHeader puts its step
        // first in this context's profile.
        TraceContext ctx = new TraceContext("consumer");
        KafkaProfile.recvKafkaHeader(ctx, "orders", headers);
        String desc = ((MessageStep) ctx.profile.get(0)).desc;
        assertTrue(desc.contains("long=" + "a".repeat(1024) + "\n"));
        assertTrue(desc.contains("none=null\n"));
        assertTrue(desc.contains("secret=#\n"));
    }
}
