package valvadex.example;

import io.netty.handler.codec.http.DefaultHttpHeaders;

import org.springframework.http.HttpStatus;
import org.springframework.http.support.Netty4HeadersAdapter;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.reactive.DispatcherHandler;

import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.spring3_2.WeaveConf;

/**
 * Plays the agent's part: sets the configuration and calls each woven method as the woven class would,
 * with the original registered through OriginMethod. The agent's stand-in prints each finished transaction.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        configuration();
        webflux();
        netty();
    }

    static void configuration() {
        System.out.println("== configuration load and reload");
        printConf();
        Object map = WeaveConf.mtidConnectCount;
        System.setProperty("trace_kafka_mtid_count", "1");
        System.setProperty("springboot_undertow_enabled", "false");
        System.setProperty("springboot_reactor_handler_enabled", "false");
        ConfObserver.run();
        printConf();
        System.out.println("mtidConnectCount kept: " + (map == WeaveConf.mtidConnectCount));
    }

    static void printConf() {
        System.out.println("trace_kafka_mtid_count=" + WeaveConf.trace_kafka_mtid_count
                + " trace_kafka_tx_count=" + WeaveConf.trace_kafka_tx_count
                + " springboot_undertow_enabled=" + WeaveConf.springboot_undertow_enabled
                + " springboot_reactor_handler_enabled=" + WeaveConf.springboot_reactor_handler_enabled
                + " springboot_header_exchange_enabled=" + WeaveConf.springboot_header_exchange_enabled);
    }

    static void webflux() {
        System.out.println("== WebFlux request tracing");
        handle(MockServerHttpRequest.get("/orders/1"));
        TraceContext caller = TxTrace.startTx("[example] caller");
        handle(MockServerHttpRequest.get("/orders/1").header(WeaveConf.wtp_tx_exchange, "" + caller.txid));
        System.out.println("a header that is not a number starts a new transaction:");
        handle(MockServerHttpRequest.get("/missing").header(WeaveConf.wtp_tx_exchange, "abc"));
    }

    static void handle(MockServerHttpRequest.BaseBuilder<?> request) {
        MockServerWebExchange exchange = MockServerWebExchange.from(request);
        HttpStatus status = exchange.getRequest().getPath().value().equals("/missing") ? HttpStatus.NOT_FOUND : HttpStatus.OK;
        OriginMethod.register(DispatcherHandler.class, "handle",
                () -> Mono.fromRunnable(() -> exchange.getResponse().setStatusCode(status)));
        new DispatcherHandler().handle(exchange).block();
    }

    static void netty() {
        System.out.println("== Netty header propagation");
        TraceContext ctx = TxTrace.startTx("[example] netty caller");
        ctx.mtid = 1234567;
        nettyHeaders("" + ctx.txid);
        ctx.mtid = 0;
        nettyHeaders("" + ctx.txid);
        System.out.println("an empty wtp-tx-exchange adds nothing:");
        nettyHeaders("");
        TxTrace.endTx(ctx, null);
    }

    static void nettyHeaders(String txid) {
        DefaultHttpHeaders headers = new DefaultHttpHeaders();
        headers.add(WeaveConf.wtp_tx_exchange, txid);
        new Netty4HeadersAdapter(headers);
        System.out.println(headers.entries());
    }
}
