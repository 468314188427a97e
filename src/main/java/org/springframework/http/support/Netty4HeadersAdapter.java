/*
 * Adds trace propagation headers to Netty request headers when those headers carry a transaction
 * id. The constructor reads the WeaveConf.wtp_tx_exchange header, parses it to a long and looks up
 * the matching TraceContext. When a context exists and multi-tracing is on, $transfer fills a
 * temporary map whose entries are then appended to the wrapped headers. Any failure is swallowed,
 * so wrapping never throws, and the shared errLogCount caps how many failures are printed.
 */
package org.springframework.http.support;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring3_2.WeaveConf;
import valvadex.util.CastUtil;

@Weaving
public final class Netty4HeadersAdapter  {

    private HttpHeaders headers;

    public Netty4HeadersAdapter(HttpHeaders headers) {
        this.headers = headers;

        TraceContext ctx = null;
        try {
            String txidStr = this.headers.get(WeaveConf.wtp_tx_exchange);
            // A missing or empty id leaves ctx null, so no headers are added.
            if (txidStr != null && txidStr.length() > 0) {
                long txid = CastUtil.clong(txidStr);
                ctx = TraceContextManager.getContext(txid);
            }

            if (ctx != null && ConfMTrace.mtrace_enabled) {
                Map<String, String> newHeader = new HashMap<String, String>();
                $transfer(ctx, newHeader);
                for (Map.Entry<String, String> e : newHeader.entrySet()) {
                    // add appends each value and keeps any value already stored under the same
                    // key.
                    this.headers.add(e.getKey(), e.getValue());
                }
            }
        } catch (Throwable t) {
            if (Logger.checkOk("Netty4HeadersAdapter", 10) && errLogCount > 0) {
                Logger.println("Netty4HeadersAdapter", t);
                errLogCount--;
            }
        }
    }

    private long $transfer(TraceContext ctx, Map<String, String> headers) {
        long stepId = 0;
        try {

            headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

            if (ConfMTrace.stat_mtrace_enabled) {
                headers.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            }
            // The caller header is only sent for a nonzero mtid. Its step id becomes the return
            // value; otherwise 0 is returned.
            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                stepId = TraceContext.getNextCallerStepId();
                headers.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
            }

        } catch (Throwable e) {
            Logger.println("Netty4HeadersAdapter", 10, "transfer: " + e);
        }

        return stepId;
    }

    /**
     * Shared by all instances, starts at 30 and drops by one per printed failure, after which
     * failures are no longer logged.
     */
    static int errLogCount = 30;
}
