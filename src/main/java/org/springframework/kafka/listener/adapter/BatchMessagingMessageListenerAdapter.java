/*
 * Opens one trace transaction per Kafka batch before the listener runs and ends it afterwards. The
 * first record supplies the transaction name and the headers passed to
 * KafkaProfile.recvKafkaHeader. A shared per-mtid counter limits how many batch transactions join
 * one multi-transaction id. Setup errors are logged at most errLogCount times and never stop the
 * listener, while errors from OriginMethod.call() are recorded for endTx and rethrown.
 */
package org.springframework.kafka.listener.adapter;

import java.util.Iterator;
import java.util.List;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Headers;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.lang.Nullable;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring3_2.KafkaProfile;
import valvadex.spring3_2.WeaveConf;

@Weaving
public class BatchMessagingMessageListenerAdapter<K, V> {

	public void onMessage(List<ConsumerRecord<K, V>> records, @Nullable Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
		TraceContext ctx = null;
		Throwable error = null;
			try {
				if (records != null) {
					int mtidCountMax = WeaveConf.trace_kafka_mtid_count;
					int traceCountMax = WeaveConf.trace_kafka_tx_count;
					// Example: with an mtid limit of 2 and a tx limit of 3 this is 5. Counts 0 and
					// 1 keep the link, counts 2 to 4 are traced with mtid cleared, and 5 or more
					// are not traced.
					int connectionCount = mtidCountMax + traceCountMax;
					String topic = "Unkown";
					Headers headers = null;
					Iterator<ConsumerRecord<K, V>> iterator = records.iterator();
					// the first record of the batch names the transaction
					if (iterator.hasNext()) {
						ConsumerRecord<K, V> record = iterator.next();
						if (record != null) {
							topic = record.topic();
							headers = record.headers();
						}
					}

					ctx = TxTrace.startTx("[kafka-batch] " + topic);
					if (ctx != null) {
						KafkaProfile.recvKafkaHeader(ctx, topic, headers);
						if(ctx.mtid !=0  && WeaveConf.mtidConnectCount !=null) {
							// A full table is wiped entirely, so counts restart at zero for every
							// mtid.
							if (WeaveConf.mtidConnectCount.isFull()) {
								WeaveConf.mtidConnectCount.clear();
							}

							int cnt = WeaveConf.mtidConnectCount.get(ctx.mtid);
							if(cnt <mtidCountMax){
								WeaveConf.mtidConnectCount.add(ctx.mtid,1);
							}
							else if(cnt <connectionCount) {
								WeaveConf.mtidConnectCount.add(ctx.mtid,1);
								ctx.mtid =0;
							} else {
								// Past both limits the transaction is dropped: the context is
								// detached and ctx nulled, so endTx in the finally receives null.
								TraceContextManager.detach();
								ctx = null;
							}

						}
					}
				}
			} catch (Throwable t) {
				if (Logger.checkOk("kafa-batch", 10) && errLogCount > 0) {
					Logger.println("kafa-batch", t);
					errLogCount--;
				}
			}
		try {

			OriginMethod.call();
		} catch (Throwable t) {
			error = t;
			throw t;
		} finally {
			// Runs even when setup failed or the batch was skipped, in which case ctx is null.
			TxTrace.endTx(ctx, error);
		}
	}

	static int errLogCount = 30;
}
