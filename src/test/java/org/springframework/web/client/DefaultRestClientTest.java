/*
 * Calls the woven request spec of DefaultRestClient, exchangeInternal and initHeaders, by
 * reflection with registered originals, and checks the HttpcContext each call leaves as the first
 * profile entry of a caller transaction. It covers status capture, the step id taken from
 * StaticThreadLocal, an original that throws, an initUri that fails, and header copying with
 * multi-trace on and off.
 */
package org.springframework.web.client;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.client.MockClientHttpResponse;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.WovenClass;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.spring3_2.StaticThreadLocal;

class DefaultRestClientTest {

    private final DefaultRestClient client = new DefaultRestClient();
    private final Class<?> uriSpecType = type("DefaultRequestBodyUriSpec");
    private final Object uriSpec = WovenClass.newInstance(uriSpecType, client);
    /**
     * The cause taken out of InvocationTargetException, since reflection wraps whatever the woven
     * method throws.
     */
    private Throwable thrown;

    private static Class<?> type(String inner) {
        try {
            return Class.forName(DefaultRestClient.class.getName() + "$" + inner);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a fresh response spec on each call around an empty-bodied mock response with the
     * given status.
     */
    private Supplier<Object> answer(HttpStatus status) {
        return () -> WovenClass.newInstance(type("DefaultResponseSpec"), client, null,
                new MockClientHttpResponse(new byte[0], status));
    }

    /**
     * Passes a null function and true; the registered originals ignore both.
     */
    private Object exchange() throws Exception {
        Method exchange = uriSpecType.getDeclaredMethod("exchangeInternal",
                RestClient.RequestHeadersSpec.ExchangeFunction.class, boolean.class);
        exchange.setAccessible(true);
        return exchange.invoke(uriSpec, null, true);
    }

    /**
     * The failure is caught so that endTx still runs; the call is expected to be the first entry
     * in the transaction's profile.
     */
    private HttpcContext call(String uri, Supplier<?> original) throws Exception {
        TraceContext ctx = TxTrace.startTx("caller");
        OriginMethod.register(uriSpecType, "initUri", () -> URI.create(uri));
        OriginMethod.register(uriSpecType, "exchangeInternal", original);
        try {
            exchange();
        } catch (InvocationTargetException e) {
            thrown = e.getCause();
        }
        TxTrace.endTx(ctx, null);
        return (HttpcContext) ctx.profile.get(0);
    }

    @Test
    void callIsTracedWithTheCapturedStatus() throws Exception {
        // Set before the first call and removed after it, so the second call records stepId=0.
        StaticThreadLocal.stepIdTable.set(42L);
        HttpcContext call = call("http://localhost:8080/orders", answer(HttpStatus.NOT_FOUND));
        StaticThreadLocal.stepIdTable.remove();
        assertEquals("HTTPC RestClient localhost:8080/orders stepId=42 status=404 Not Found", call.toString());
        call = call("http://localhost", answer(HttpStatus.OK));
        assertEquals("HTTPC RestClient localhost:0/ stepId=0 status=200", call.toString());
    }

    @Test
    void callWithNoResponseSpecEndsAs200WithTheRethrownError() throws Exception {
        RuntimeException error = new IllegalStateException("refused");
        // The original throws before any response spec exists, so the test expects status 200
        // along with the same error, both recorded and rethrown.
        HttpcContext call = call("http://localhost/orders", () -> {
            throw error;
        });
        assertSame(error, thrown);
        assertEquals(200, call.status);
        assertSame(error, call.error);
    }

    @Test
    void callWhoseTracingSetupFailedStillReturnsTheResponse() throws Exception {
        // With no transaction and a failing initUri, the call must still return the original's
        // response spec.
        OriginMethod.register(uriSpecType, "initUri", () -> {
            throw new IllegalArgumentException("bad uri");
        });
        OriginMethod.register(uriSpecType, "exchangeInternal", answer(HttpStatus.OK));
        assertNotNull(exchange());
    }

    @Test
    void initHeadersCopiesWithMultiTraceHeadersOrReturnsTheOriginal() throws Exception {
        HttpHeaders original = new HttpHeaders();
        original.add("Accept", "text/plain");
        OriginMethod.register(uriSpecType, "initHeaders", () -> original);
        Method initHeaders = uriSpecType.getDeclaredMethod("initHeaders");
        initHeaders.setAccessible(true);
        TraceContext ctx = TxTrace.startTx("caller");
        // A transaction is live, so the result is a copy carrying the multi-trace headers.
        HttpHeaders copy = (HttpHeaders) initHeaders.invoke(uriSpec);
        // With multi-trace off, the original object itself must come back.
        ConfMTrace.mtrace_enabled = false;
        try {
            assertSame(original, initHeaders.invoke(uriSpec));
        } finally {
            // Restored in finally because the flag is static and shared with other tests.
            ConfMTrace.mtrace_enabled = true;
            TxTrace.endTx(ctx, null);
        }
        // The original still holds only Accept, so the copy did not write into it.
        assertEquals(1, original.size());
        assertEquals("text/plain", copy.getFirst("Accept"));
        assertEquals(TraceContext.transferPOID(), copy.getFirst(ConfMTrace._trace_mtrace_poid_key));
        assertTrue(copy.getFirst(ConfMTrace._trace_mtrace_caller_key).startsWith(ctx.mtid + "," + ctx.txid + ","));
    }
}
