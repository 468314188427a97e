/*
 * Runs a console walkthrough of the woven Spring integrations in a fixed order: configuration
 * reload, WebFlux dispatch, Netty header wrapping, Kafka producing and consuming, then RestClient
 * calls. Each section registers with OriginMethod the body that a woven method runs as its
 * original, then calls the woven method so its tracing wraps that body and the finished
 * transactions are printed. System properties, WeaveConf fields and the ignored-header set are
 * process-wide and stay changed, so later sections run under the settings that earlier ones made.
 * A transaction from TxTrace.startTx stays attached to the main thread until its endTx.
 */
package valvadex.example;

import io.netty.handler.codec.http.DefaultHttpHeaders;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.support.Netty4HeadersAdapter;
import org.springframework.kafka.listener.adapter.BatchMessagingMessageListenerAdapter;
import org.springframework.kafka.listener.adapter.RecordMessagingMessageListenerAdapter;
import org.springframework.mock.http.client.MockClientHttpResponse;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.client.RestClient;
import org.springframework.web.reactive.DispatcherHandler;

import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.WovenClass;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.spring3_2.KafkaProfile;
import valvadex.spring3_2.StaticThreadLocal;
import valvadex.spring3_2.WeaveConf;

/**
 * Plays the agent's part: sets the configuration and calls each woven method as the woven class would,
 * with the original registered through OriginMethod. The agent's stand-in prints each finished transaction.
 */
public class Example {

    /**
     * The sections share static state and the thread's attached transaction, so this order
     * matters; kafka, for one, adds trace_kafka_tx_count on top of the mtid count that
     * configuration set.
     */
    public static void main(String[] args) throws Exception {
        configuration();
        webflux();
        netty();
        kafka();
        restClient();
    }

    static void configuration() {
        System.out.println("== configuration load and reload");
        printConf();
        // Kept only to compare identity after the reload, so the last line can print whether
        // ConfObserver.run reused the same map instance or put in a new one.
        Object map = WeaveConf.mtidConnectCount;
        // Stays set for the rest of the run, so the batch consumer in kafka works with an mtid
        // count of 1.
        System.setProperty("trace_kafka_mtid_count", "1");
        // With both of these false, WeaveConfTest expects springboot_header_exchange_enabled to
        // print false on the second line.
        System.setProperty("springboot_undertow_enabled", "false");
        System.setProperty("springboot_reactor_handler_enabled", "false");
        // Re-reads the configuration; without it the properties just set would not reach the
        // WeaveConf fields.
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
        // There is no exchange header, so the woven dispatcher starts its own transaction, named
        // from the method and path as "GET /orders/1".
        handle(MockServerHttpRequest.get("/orders/1"));
        TraceContext caller = TxTrace.startTx("[example] caller");
        // The header carries the txid of a transaction still registered as live, so, as
        // DispatcherHandlerTest expects, the request rejoins caller instead of starting a new one,
        // and the handler ends it.
        handle(MockServerHttpRequest.get("/orders/1").header(WeaveConf.wtp_tx_exchange, "" + caller.txid));
        System.out.println("a header that is not a number starts a new transaction:");
        // WebServerUtil.getTxid turns "abc" into 0, so this request goes the way of the first: a
        // new "GET /missing" transaction that ends with 404.
        handle(MockServerHttpRequest.get("/missing").header(WeaveConf.wtp_tx_exchange, "abc"));
    }

    static void handle(MockServerHttpRequest.BaseBuilder<?> request) {
        MockServerWebExchange exchange = MockServerWebExchange.from(request);
        // Chosen by path: "/missing" gives 404 and anything else gives 200. The status is only set
        // when the returned Mono runs, so it is in place by the time the transaction ends on
        // completion.
        HttpStatus status = exchange.getRequest().getPath().value().equals("/missing") ? HttpStatus.NOT_FOUND : HttpStatus.OK;
        // Registration is keyed by class and method name, so each call replaces the previous
        // original with one bound to this exchange.
        OriginMethod.register(DispatcherHandler.class, "handle",
                () -> Mono.fromRunnable(() -> exchange.getResponse().setStatusCode(status)));
        // block subscribes and waits; nothing in the original runs before this.
        new DispatcherHandler().handle(exchange).block();
    }

    static void netty() {
        System.out.println("== Netty header propagation");
        TraceContext ctx = TxTrace.startTx("[example] netty caller");
        // With a non-zero mtid the adapter is expected to add the poid, spec and caller headers,
        // the caller value starting "1234567,<txid>,".
        ctx.mtid = 1234567;
        nettyHeaders("" + ctx.txid);
        // Same txid with mtid 0, printed so the two header lists can be compared.
        ctx.mtid = 0;
        nettyHeaders("" + ctx.txid);
        System.out.println("an empty wtp-tx-exchange adds nothing:");
        // Netty4HeadersAdapterTest expects an empty exchange header to leave the headers at that
        // single entry.
        nettyHeaders("");
        // Ended by hand, since nothing in this section ends it.
        TxTrace.endTx(ctx, null);
    }

    static void nettyHeaders(String txid) {
        DefaultHttpHeaders headers = new DefaultHttpHeaders();
        headers.add(WeaveConf.wtp_tx_exchange, txid);
        // The adapter is dropped at once; only what its woven constructor writes into headers
        // matters.
        new Netty4HeadersAdapter(headers);
        System.out.println(headers.entries());
    }

    static void kafka() {
        System.out.println("== Kafka producer headers, record and batch consumers");
        // Turns on recording of received headers as a step; KafkaProfileTest expects that step to
        // list each header as key=value.
        System.setProperty("trace_kafka_header_enabled", "true");
        System.setProperty("trace_kafka_tx_count", "1");
        ConfObserver.run();
        // Added to a shared set and not taken out again; per KafkaProfileTest, the consumer side
        // then shows this key's value as "#".
        ConfTrace.trace_http_header_ignore_keys.add("secret");
        TraceContext producer = TxTrace.startTx("[example] producer");
        // KafkaListenerAdaptersTest expects the consumer transactions to take this mtid from the
        // caller header.
        producer.mtid = 7654321;
        List<ConsumerRecord<String, String>> records = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ConsumerRecord<String, String> record = new ConsumerRecord<>("orders", 0, i, "key", "order " + i);
            record.headers().add("secret", "s3cr3t".getBytes());
            // Adds the poid, spec and caller headers, the caller value being "mtid,txid,stepId",
            // and returns that stepId; with no live transaction it returns 0 and adds nothing.
            long stepId = KafkaProfile.sendKafkaHeader(record.headers());
            StringBuilder text = new StringBuilder("step id " + stepId + ":");
            // Prints every header, "secret" included, as it stands; ignored keys are hidden only
            // when headers are recorded on receipt.
            record.headers().forEach(h -> text.append(' ').append(h.key()).append('=').append(new String(h.value())));
            System.out.println(text);
            records.add(record);
        }
        // Ended before consuming, so each listener call has no live producer transaction and
        // builds its own from the headers.
        TxTrace.endTx(producer, null);
        System.out.println("no live transaction: step id " + KafkaProfile.sendKafkaHeader(new RecordHeaders()));

        RecordMessagingMessageListenerAdapter<String, String> listener = new RecordMessagingMessageListenerAdapter<>() {
        };
        // Returns null so the listener succeeds; each record then runs in a "[kafka] orders"
        // transaction that carries the producer's poid and mtid.
        OriginMethod.register(RecordMessagingMessageListenerAdapter.class, "onMessage", () -> null);
        for (ConsumerRecord<String, String> record : records) {
            listener.onMessage(record, null, null);
        }
        // The throwing original shows that the error is recorded on the consumer transaction and
        // reaches the caller as the same instance.
        OriginMethod.register(RecordMessagingMessageListenerAdapter.class, "onMessage", () -> {
            throw new IllegalStateException("listener failed");
        });
        try {
            listener.onMessage(records.get(0), null, null);
        } catch (IllegalStateException e) {
            System.out.println("reached the caller: " + e.getMessage());
        }

        BatchMessagingMessageListenerAdapter<String, String> batch = new BatchMessagingMessageListenerAdapter<>();
        OriginMethod.register(BatchMessagingMessageListenerAdapter.class, "onMessage", () -> null);
        // With both counts at 1, KafkaListenerAdaptersTest expects the first pass to keep the
        // caller's mtid, the second to clear it to 0 and the third to run with no transaction;
        // each pass prints which of these it got.
        for (int i = 1; i <= 3; i++) {
            System.out.println("batch " + i + ":");
            batch.onMessage(records, null, null);
        }
        System.out.println("an empty batch:");
        // With no record to name the topic, the test expects the transaction to be called
        // "[kafka-batch] Unkown".
        batch.onMessage(List.of(), null, null);
    }

    /**
     * Binary name of the client; its nested types are reached from it with a "$" separator.
     */
    static final String CLIENT = "org.springframework.web.client.DefaultRestClient";

    static void restClient() throws Exception {
        System.out.println("== RestClient call tracing");
        // Loaded by name, with setAccessible on the members below, because these types and methods
        // cannot be reached directly from this package.
        Class<?> uriSpecType = Class.forName(CLIENT + "$DefaultRequestBodyUriSpec");
        Class<?> responseSpecType = Class.forName(CLIENT + "$DefaultResponseSpec");
        Constructor<?> clientConstructor = Class.forName(CLIENT).getDeclaredConstructor();
        clientConstructor.setAccessible(true);
        Object client = clientConstructor.newInstance();
        // The request spec bound to client, on which the woven methods are invoked.
        Object uriSpec = WovenClass.newInstance(uriSpecType, client);
        // Invoked with a null function and true; the registered originals never look at either
        // argument.
        Method exchange = uriSpecType.getDeclaredMethod("exchangeInternal",
                RestClient.RequestHeadersSpec.ExchangeFunction.class, boolean.class);
        Method initHeaders = uriSpecType.getDeclaredMethod("initHeaders");
        exchange.setAccessible(true);
        initHeaders.setAccessible(true);

        TraceContext ctx = TxTrace.startTx("[example] rest caller");
        // The first URI has a port and a path and shows as "localhost:8080/orders"; the second has
        // neither and shows as "localhost:0/".
        for (String uri : new String[] { "http://localhost:8080/orders", "http://localhost" }) {
            // Picked per URI: the one ending in "orders" answers 404 and the other answers 200.
            HttpStatus status = uri.endsWith("orders") ? HttpStatus.NOT_FOUND : HttpStatus.OK;
            // The woven exchangeInternal gets its target through initUri, so an original for it
            // must be registered before each call.
            OriginMethod.register(uriSpecType, "initUri", () -> URI.create(uri));
            // The answer is a response spec around a mock response with an empty body, from which
            // the woven code reads the status it records.
            OriginMethod.register(uriSpecType, "exchangeInternal", () -> WovenClass.newInstance(responseSpecType, client,
                    null, new MockClientHttpResponse(new byte[0], status)));
            exchange.invoke(uriSpec, null, true);
            // Set after the first call, so only the second call can pick up step id 42.
            StaticThreadLocal.stepIdTable.set(42L);
        }
        // Cleared so the step id does not carry over to later calls on this thread.
        StaticThreadLocal.stepIdTable.remove();
        HttpHeaders original = new HttpHeaders();
        original.add("Accept", "application/json");
        // With a transaction live, initHeaders is expected to return a copy with the multi-trace
        // headers added, which leaves this object holding only Accept.
        OriginMethod.register(uriSpecType, "initHeaders", () -> original);
        System.out.println("initHeaders: " + initHeaders.invoke(uriSpec) + ", the original: " + original);
        TxTrace.endTx(ctx, null);
        System.out.println("no live transaction, the original's result: " + exchange.invoke(uriSpec, null, true));
    }
}
