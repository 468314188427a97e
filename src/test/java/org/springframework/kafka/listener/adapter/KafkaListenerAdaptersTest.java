/*
 * Drives the woven Kafka record and batch listener adapters with records whose headers came from
 * KafkaProfile.sendKafkaHeader, and captures, from inside the registered original, the transaction
 * attached to the thread while the listener body runs. The seen list grows by one entry per call,
 * null when no transaction was attached, so the asserts index it in call order.
 */
package org.springframework.kafka.listener.adapter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.spring3_2.KafkaProfile;
import valvadex.spring3_2.WeaveConf;

class KafkaListenerAdaptersTest {

    /**
     * JUnit makes a new instance per test, so the list starts empty in each.
     */
    private final List<TraceContext> seen = new ArrayList<>();

    /**
     * The headers are written inside a short producer transaction carrying the given mtid, which
     * ends before the record is returned, so the consumer finds no live caller.
     */
    private static ConsumerRecord<String, String> sentRecord(long mtid) {
        ConsumerRecord<String, String> record = new ConsumerRecord<>("orders", 0, 0, "key", "value");
        TraceContext producer = TxTrace.startTx("producer");
        producer.mtid = mtid;
        KafkaProfile.sendKafkaHeader(record.headers());
        TxTrace.endTx(producer, null);
        return record;
    }

    /**
     * The context is captured before the optional throw, so it is recorded for failing calls too;
     * registering again replaces the previous original.
     */
    private void register(Class<?> adapter, RuntimeException error) {
        OriginMethod.register(adapter, "onMessage", () -> {
            seen.add(TraceContextManager.getLocalContext());
            if (error != null) {
                throw error;
            }
            return null;
        });
    }

    @Test
    void recordListenerRunsInItsTransactionAndItsErrorIsRecordedAndRethrown() {
        ConsumerRecord<String, String> record = sentRecord(42);
        RecordMessagingMessageListenerAdapter<String, String> listener = new RecordMessagingMessageListenerAdapter<>() {
        };
        RuntimeException error = new IllegalStateException("failed");
        register(RecordMessagingMessageListenerAdapter.class, error);
        // assertSame checks that the exact error instance reaches the caller.
        assertSame(error, assertThrows(IllegalStateException.class, () -> listener.onMessage(record, null, null)));
        TraceContext ctx = seen.get(0);
        assertEquals("[kafka] orders", ctx.name);
        assertEquals(TraceContext.transferPOID(), ctx.callerPoid);
        assertEquals(42, ctx.mtid);
        assertSame(error, ctx.error);
    }

    @Test
    void batchKeepsThenClearsThenDropsTheCallerMtidAndFullTableIsCleared() {
        // Both counts must be 1 before the reload; the finally block clears them and reloads again
        // so later tests see the defaults.
        System.setProperty("trace_kafka_mtid_count", "1");
        System.setProperty("trace_kafka_tx_count", "1");
        ConfObserver.run();
        try {
            BatchMessagingMessageListenerAdapter<String, String> batch = new BatchMessagingMessageListenerAdapter<>();
            register(BatchMessagingMessageListenerAdapter.class, null);
            List<ConsumerRecord<String, String>> records = List.of(sentRecord(77));
            // Three calls with the same caller mtid: the first keeps 77, the second gets 0 and the
            // third runs with no transaction, hence the null.
            for (int i = 0; i < 3; i++) {
                batch.onMessage(records, null, null);
            }
            assertEquals("[kafka-batch] orders", seen.get(0).name);
            assertEquals(77, seen.get(0).mtid);
            assertEquals(0, seen.get(1).mtid);
            assertNull(seen.get(2));
            // Fills mtidConnectCount with unrelated keys until isFull; the next batch keeping 77
            // again shows the full table was cleared.
            for (long key = 1000; !WeaveConf.mtidConnectCount.isFull(); key++) {
                WeaveConf.mtidConnectCount.add(key, 1);
            }
            batch.onMessage(records, null, null);
            assertEquals(77, seen.get(3).mtid);
            // An empty batch has no topic, so the expected name ends in "Unkown", spelled as the
            // code writes it.
            batch.onMessage(List.of(), null, null);
            assertEquals("[kafka-batch] Unkown", seen.get(4).name);
        } finally {
            System.clearProperty("trace_kafka_mtid_count");
            System.clearProperty("trace_kafka_tx_count");
            ConfObserver.run();
        }
    }
}
