// Stand-in for the agent's Reactor support: ends a transaction when its Mono completes or fails.
package valvadex.reactive;

import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

public class HookReactive {
    /** The agent installs its Reactor operator hooks here; this stand-in installs none. */
    public static void hookOperator() {
    }

    public static Mono<Void> traceSubscriber(Mono<Void> mono, TraceContext ctx) {
        return mono.doOnSuccess(v -> TxTrace.endTx(ctx, null)).doOnError(e -> TxTrace.endTx(ctx, e));
    }
}
