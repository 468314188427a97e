/*
 * Wraps each single-record Kafka listener call in a trace transaction named after the record's
 * topic. The record headers go to KafkaProfile.recvKafkaHeader only when a context was started.
 * endTx always runs in the finally with any error, which is then rethrown.
 */
package org.springframework.kafka.listener.adapter;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.spring3_2.KafkaProfile;

@Weaving
public abstract class RecordMessagingMessageListenerAdapter<K, V> {

	public void onMessage(ConsumerRecord<K, V> record, @Nullable Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
		TraceContext ctx = TxTrace.startTx("[kafka] " + record.topic());
		if (ctx != null) {
			KafkaProfile.recvKafkaHeader(ctx, record.topic(), record.headers());
		}
		Throwable error = null;
		try {
			OriginMethod.call();
		} catch (Throwable t) {
			error = t;
			throw t;
		} finally {
			TxTrace.endTx(ctx, error);
		}
	}

}
