/*
 * Carries trace data through Kafka record headers. On receipt, recvKafkaHeader copies the headers
 * into a string map. It can record them as a KAFKA-HEADERS message step in the context profile.
 * When multi-transaction tracing is on, it moves the caller POID, caller MTID, spec URL and custom
 * trace id into the context and assigns a sampled mtid once per context. On send, sendKafkaHeader
 * writes the current thread's POID, spec URL and caller MTID into outgoing headers and returns the
 * step id used for the caller key. All switches and header keys come from ConfMTrace static
 * settings.
 */
package valvadex.spring3_2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {
	public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
		if (ctx == null)
			return;

		Configure conf = Configure.getInstance();
		boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);
		// Both the header step and the mtrace transfer need the decoded map, so the method returns
		// early only when neither feature is on.
		if (!trace_kafka_header_enabled && !ConfMTrace.mtrace_enabled) {
			return;
		}
		Map<String, String> mapHeader = new HashMap<String, String>();
		if (headers != null) {
			headers.forEach(h -> {
				int len = 0;
				try {

					byte[] b = h.value();
					if (b == null) {
						mapHeader.put(h.key(), "null");
					} else {
						len = b.length;
						// Values are cut to their first 1024 bytes before decoding with the
						// platform default charset. A repeated header key keeps only its last
						// value, since HashMap.put overwrites.
						if (len > 1024) {
							mapHeader.put(h.key(), new String(b, 0, 1024));
						} else {
							mapHeader.put(h.key(), new String(b));
						}
					}
				} catch (Exception e) {
					// On a decoding failure the value becomes its byte length, e.g. "byte[2048]";
					// len is still 0 if the failure came before the length was read.
					mapHeader.put(h.key(), new StringBuilder("byte[").append(len).append("]").toString());
				}
			});
		}

		if (trace_kafka_header_enabled) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("KAFKA-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");
			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;
			StringBuilder vb = new StringBuilder();
			String key;

			// Lines follow HashMap order, not header order. Keys listed in
			// trace_http_header_ignore_keys show "#" in place of their value.
			for (Iterator<String> i = mapHeader.keySet().iterator(); i.hasNext();) {
				key = i.next();
				vb.append(key).append("=");
				if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
					vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
				} else {
					vb.append("#\n");
				}
			}
			step.desc = vb.toString();
			ctx.profile.add(step);
		}

		if (ConfMTrace.mtrace_enabled) {
			String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
			// The caller MTID and spec URL are read only when a POID header is present.
			if (poid != null) {
				ctx.setCallerPOID(poid);
				if (ConfMTrace.mtid_mtrace_enabled) {
					String caller = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
					if (caller != null) {
						ctx.setTransferMTID_CALLERTX(caller);
					}
				}

				if (ConfMTrace.stat_mtrace_enabled) {
					String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
					if (val != null && val.length() > 0) {
						ctx.setTransferSPEC_URL1(val);
					}
				}
			}
			if (ConfMTrace._custom_trace_header_enabled) {
				String custid = mapHeader.get(ConfMTrace.custom_trace_header_key);
				if (custid != null) {
					ctx.customTrace(custid);
				}
			}

			// The flag is set even when createId returns 0, so an unsampled context is not sampled
			// again on later records.
			if (!ctx.mtid_build_checked) {
				ctx.mtid = createId();
				ctx.mtid_build_checked = true;
			}
		}
	}

	/**
	 * Returns 0 when the rate is 0 or below, and a key every time when alltx is enabled. Otherwise
	 * it keeps a key only if the absolute value of next / 100 % 100, which lies in 0–99, is below
	 * the rate. For example, next = 123456 gives 34 and is kept when mtrace_rate is 35 or more.
	 */
	static long createId() {

		if (ConfMTrace.mtrace_rate <= 0) {
			return 0;
		}

		if (ConfMTrace.mtrace_alltx_enabled) {
			return KeyGen.next();
		}

		// sample ids by mtrace_rate percent
		long next = KeyGen.next();
		if (Math.abs(next / 100 % 100) < ConfMTrace.mtrace_rate) {
			return next;
		} else {
			return 0;
		}
	}

	/**
	 * Returns 0 unless the caller key was written. Any Throwable is logged and swallowed, so
	 * header trouble does not stop the send.
	 */
	public static long sendKafkaHeader(Headers headers) {
		long stepId = 0;
		try {
			if (ConfMTrace.mtrace_enabled) {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {
					headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes());
					if (ConfMTrace.stat_mtrace_enabled) {
						headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes());
					}

					// Only a context with a nonzero, and so sampled, mtid passes a caller MTID
					// downstream.
					if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
						stepId = TraceContext.getNextCallerStepId();
						headers.add(ConfMTrace._trace_mtrace_caller_key,
								ctx.transferMTID_CALLERTX(stepId).getBytes());
					}
				}
			}
		} catch (Throwable e) {
			Logger.println("A134", 10, e);
		}
		return stepId;
	}
}
