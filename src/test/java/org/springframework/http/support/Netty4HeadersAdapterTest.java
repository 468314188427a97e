/*
 * Checks that wrapping Netty headers in Netty4HeadersAdapter appends the multi-trace headers when
 * wtp-tx-exchange names a live transaction, and leaves the headers as they are when that header is
 * absent or empty.
 */
package org.springframework.http.support;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.handler.codec.http.DefaultHttpHeaders;

import java.util.List;

import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;

class Netty4HeadersAdapterTest {

    @Test
    void liveTransactionAddsMultiTraceHeaders() {
        TraceContext ctx = TxTrace.startTx("netty");
        ctx.mtid = 99;
        DefaultHttpHeaders headers = new DefaultHttpHeaders();
        // An existing poid value goes in first to show that the new one is appended after it
        // rather than replacing it.
        headers.add("wtp-tx-exchange", "" + ctx.txid).add(ConfMTrace._trace_mtrace_poid_key, "old");
        new Netty4HeadersAdapter(headers);
        // Ended before the asserts; the constructor has already written the headers.
        TxTrace.endTx(ctx, null);
        assertEquals(List.of("old", TraceContext.transferPOID()), headers.getAll(ConfMTrace._trace_mtrace_poid_key));
        assertEquals("netty", headers.get(ConfMTrace._trace_mtrace_spec_key1));
        // Only the "mtid,txid," start is fixed; the step id after it is not.
        assertTrue(headers.get(ConfMTrace._trace_mtrace_caller_key).startsWith("99," + ctx.txid + ","));
    }

    @Test
    void missingOrEmptyExchangeHeaderAddsNothing() {
        DefaultHttpHeaders headers = new DefaultHttpHeaders();
        new Netty4HeadersAdapter(headers);
        assertTrue(headers.isEmpty());
        headers.add("wtp-tx-exchange", "");
        new Netty4HeadersAdapter(headers);
        assertEquals(1, headers.size());
    }
}
