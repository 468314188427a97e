/*
 * Runs the woven DispatcherHandler.handle on mock GET requests carrying a wtp-tx-exchange header,
 * and checks, through the context captured inside the registered original, how the request's
 * transaction is started, rejoined or skipped, and when it ends.
 */
package org.springframework.web.reactive;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.OBJECT;

class DispatcherHandlerTest {

    /**
     * A holder the lambda can write to, since it cannot assign a local variable.
     */
    private final OBJECT<TraceContext> seen = new OBJECT<>();

    private Mono<Void> handle(String txid) {
        MockServerWebExchange exchange = MockServerWebExchange.from(
                MockServerHttpRequest.get("/missing").header("wtp-tx-exchange", txid));
        OriginMethod.register(DispatcherHandler.class, "handle", () -> {
            seen.value = TraceContextManager.getLocalContext();
            return Mono.fromRunnable(() -> exchange.getResponse().setStatusCode(HttpStatus.NOT_FOUND));
        });
        return new DispatcherHandler().handle(exchange);
    }

    @Test
    void requestStartsTransactionEndedWithItsStatus() {
        // handle returns without leaving a context on the thread; the transaction runs only while
        // the Mono is subscribed.
        Mono<Void> mono = handle("abc");
        assertNull(TraceContextManager.getLocalContext());
        mono.block();
        assertEquals("GET /missing", seen.value.name);
        // The 404 is set inside the Mono, so this shows the status is read at completion.
        assertEquals(404, seen.value.status);
        assertTrue(seen.value.async);
        // Once completed, the transaction is no longer registered as live.
        assertNull(TraceContextManager.getContext(seen.value.txid));
    }

    @Test
    void liveTxidIsReattachedAndUnknownTxidReturnsOriginal() {
        TraceContext caller = TxTrace.startTx("caller");
        // Detached so the request can reach caller only through the txid in its header.
        TraceContextManager.detach();
        handle("" + caller.txid).block();
        assertSame(caller, seen.value);
        // The handler ends the rejoined transaction as well.
        assertNull(TraceContextManager.getContext(caller.txid));

        Mono<Void> original = Mono.empty();
        OriginMethod.register(DispatcherHandler.class, "handle", () -> original);
        // 12345 names no live transaction, so the original's Mono comes back as the same instance,
        // untraced.
        assertSame(original, new DispatcherHandler().handle(MockServerWebExchange.from(
                MockServerHttpRequest.get("/").header("wtp-tx-exchange", "12345"))));
    }
}
