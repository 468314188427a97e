/*
 * Wraps the reactive dispatch of each exchange in a trace transaction. It builds request and
 * response wrappers, then either starts a new HTTP transaction or, when the request carries a
 * nonzero txid, attaches the context already registered under that id. After installing the
 * reactive operator hook and getting the Mono from OriginMethod.call(), it marks the context as
 * async, detaches it from the current thread, and returns the Mono wrapped by traceSubscriber so
 * the trace follows its subscription.
 */
package org.springframework.web.reactive;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactive.HookReactive;
import valvadex.spring3_2.RequestW;
import valvadex.spring3_2.ResponseW;
import valvadex.spring3_2.WebServerUtil;

@Weaving
public class DispatcherHandler {

    public Mono<Void> handle(ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();

        // 트랜잭션 시작
        TraceContext ctx = null;
        Request req = new RequestW(request,  exchange);
        Response res = new ResponseW(response);
        // A txid of 0 means the request names no existing transaction, so a new one is started;
        // any other value reuses that transaction's context.
        long txid = WebServerUtil.getTxid(request);

        if(txid == 0) {
            ctx = TxTrace.startHttpTx(req, res);
        } else {
            ctx = TraceContextManager.getContext(txid);
            TraceContextManager.attach(ctx);
        }

        // Hook Async Trace Reactor
        HookReactive.hookOperator();

        // Call the original handle method
        Mono<Void> m = (Mono<Void>) OriginMethod.call();

        // If neither branch produced a context, the Mono is returned untouched.
        if(ctx == null) {
            return m;
        }

        // Detaching before returning keeps the context from staying bound to this thread after
        // handle returns; traceSubscriber carries ctx into the subscription instead.
        ctx.asyncForward();
        TraceContextManager.detach();
        return HookReactive.traceSubscriber(m, ctx);
    }
}
