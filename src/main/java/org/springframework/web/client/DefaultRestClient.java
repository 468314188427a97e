/*
 * Instruments the RestClient request path so each exchange is recorded as an outgoing HTTP call
 * carrying propagation headers. exchangeInternal builds an HttpCallSpec from the request URI,
 * starts the call and parks a WeaveStat in the thread-local classWeaveStat before delegating.
 * initHeaders returns a copy of the request headers with trace keys added by $transfer. The
 * DefaultResponseSpec constructor, running during the exchange on the same thread, stores the
 * status and registers itself in ctx.option and in the WeaveStat. The finally block of
 * exchangeInternal then reads ctx.option back to end the call with that status, and errors in
 * setup or completion are logged, not thrown.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.ref.OBJECT;
import valvadex.spring3_2.StaticThreadLocal;

@Weaving
final class DefaultRestClient  {

    @Weaving
    private abstract class DefaultRequestBodyUriSpec implements RestClient.RequestBodyUriSpec {

        public RestClient.ResponseSpec retrieve() {
            return (RestClient.ResponseSpec) OriginMethod.call();
        }

        /**
         * The result and any exception come unchanged from OriginMethod.call(). The TraceContext
         * is captured up front so the finally block sees the same context whose option the
         * response spec may fill.
         */
        private <T> T exchangeInternal(RestClient.RequestHeadersSpec.ExchangeFunction<T> exchangeFunction, boolean close) {

            TraceContext ctx = TraceContextManager.getLocalContext();
            OBJECT<Object> stat = new OBJECT<>();
            try {
                URI uri = initUri();
                // URI.getPort() gives -1 when no port is written, so a URI without an explicit
                // port is recorded as port 0.
                int port = uri.getPort() < 0 ? 0 : uri.getPort();
                String path = uri.getPath();
                if (path == null || path.length() == 0) {
                    path = "/";
                }

                HttpCallSpec spec = new HttpCallSpec();
                spec.driver = "RestClient";
                spec.host = uri.getHost();
                spec.port = port;
                spec.url = path;
                // When the thread's table holds a step id it is copied into the spec; otherwise
                // the spec keeps its default.
                Long stepId = StaticThreadLocal.stepIdTable.get();
                if (stepId != null) {
                    spec.stepId = stepId;
                }

                // If this or anything before it throws, stat.value stays null and the finally
                // skips endHttpc.
                stat.value = TxHttpC.startHttpCall(spec);
                WeaveStat weaveStat = new WeaveStat((HttpcContext) stat.value);
                // Kept per thread on the outer client so the response spec constructor can reach
                // the same call context.
                classWeaveStat.set(weaveStat);

            } catch (Throwable t) {
                Logger.println("spring-boot-3.2",t);
            }
            OBJECT<Throwable> th = new OBJECT<Throwable>();
            try {
                return (T) OriginMethod.call();
            } catch (Throwable t) {
                th.value = t;
                throw t;
            } finally {
                try {
                    // Removed first, so the thread-local does not outlive this call even when
                    // ending the trace fails.
                    classWeaveStat.remove();
                    // the response spec constructor leaves itself in ctx.option
                    if (ctx != null) {
                        DefaultResponseSpec resp = (DefaultResponseSpec) ctx.option;
                        // Cleared, also when the setup failed, so that a later call on this thread
                        // does not pick up this response.
                        ctx.option = null;
                        if (stat.value == null) {
                            // no call was started, so none is ended
                        } else if (resp != null) {
                            int code = resp.weaveStatus;
                            // Non-200 codes get the standard reason phrase, for example 404 gives
                            // "Not Found"; 200 sends null.
                            String reason = code==200?null:HttpStatus.valueOf(code).getReasonPhrase();
                            TxHttpC.endHttpc(stat.value, code, reason, th.value);
                        } else {
                            // With no response spec registered, the call is ended as 200 together
                            // with any error that was thrown.
                            TxHttpC.endHttpc(stat.value, 200, null, th.value);
                        }
                    }
                } catch (Throwable t) {
                    Logger.println("spring-boot-3.2",t);
                }
            }

        }

        private URI initUri() {
            return (URI) OriginMethod.call();
        }

        /**
         * When multi-tracing is off, the original headers are returned as is. Otherwise a copy
         * receives the trace keys, leaving the original object untouched, and if building the copy
         * fails the original is returned instead.
         */
        private HttpHeaders initHeaders() {


            HttpHeaders original = (HttpHeaders) OriginMethod.call();

            if (ConfMTrace.mtrace_enabled) {
                try {
                    HttpHeaders copy = new HttpHeaders();
                    if (original != null) {
                        copy.putAll(original);
                    }
                    $transfer(copy);

                    return copy;
                } catch (Throwable t) {
                    Logger.println("RestClient", 10, t);
                }
                return original;
            }
            return original;

        }

        /**
         * Keys already present are first overwritten with set, then the add calls below append
         * another value for each key. Each write of the caller key draws a new step id from
         * getNextCallerStepId.
         */
        private void $transfer(HttpHeaders headers) {
            try {
                if (ConfMTrace.mtrace_enabled) {
                    TraceContext ctx = TraceContextManager.getLocalContext();
                    if (ctx != null) {
                        TraceHttpc.setRatedMtraceKey(ctx);
                        if (headers.containsKey(ConfMTrace._trace_mtrace_poid_key)) {
                            headers.set(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
                        }
                        if (headers.containsKey(ConfMTrace._trace_mtrace_spec_key1)) {
                            headers.set(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
                        }
                        if (headers.containsKey(ConfMTrace._trace_mtrace_caller_key)) {
                            long stepId = TraceContext.getNextCallerStepId();
                            headers.set(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
                        }
                        //call linker
                        headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
                        // The spec and caller keys are each gated by their own switch, and the
                        // caller key also needs a nonzero mtid.
                        if (ConfMTrace.stat_mtrace_enabled) {
                            headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
                        }
                        if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                            long stepId = TraceContext.getNextCallerStepId();
                            headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.println("A134", 10, e);
            }
        }
    }

    /**
     * Pairs the started call's HttpcContext with the response spec built during the same exchange.
     * responseSpec stays null until the DefaultResponseSpec constructor fills it.
     */
    public class WeaveStat {
        public HttpcContext httpcContext;
        public DefaultResponseSpec responseSpec;
        WeaveStat(HttpcContext httpcontext){
            this.httpcContext = httpcontext;
            this.responseSpec = null;
        }
    }

    public Object statValue;
    /**
     * An instance field, so each client holds its own per-thread slot. It is set in
     * exchangeInternal and removed in its finally.
     */
    public final ThreadLocal<WeaveStat> classWeaveStat = new ThreadLocal<>();

    @Weaving
    private abstract class DefaultResponseSpec implements RestClient.ResponseSpec {

        public int weaveStatus;
        public String statusText;

        /**
         * Status is read from the live response. On IOException both fields keep their defaults, 0
         * and null.
         */
        DefaultResponseSpec(HttpRequest clientRequest,ClientHttpResponse clientResponse){
            try {
                this.weaveStatus = clientResponse.getStatusCode().value();
                this.statusText = clientResponse.getStatusText();
            } catch (IOException e) {
                Logger.println("DefaultResponseSpec",10,e);
            }

            TraceContext ctx = TraceContextManager.getLocalContext();
            // Only the first response spec on the thread claims ctx.option, which exchangeInternal
            // clears after each call.
            if (ctx != null && ctx.option == null) {
                ctx.option = this;
            }
            WeaveStat weaveStat = classWeaveStat.get();
            if (weaveStat != null) {
                weaveStat.responseSpec = this;
            }
        }
    }
}
