// Stand-in for the agent's context registry: live contexts by txid, and the current one per thread.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {
    public static final Map<Long, TraceContext> live = new ConcurrentHashMap<>();
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();

    public static TraceContext getContext(long txid) {
        return live.get(txid);
    }

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static void attach(TraceContext ctx) {
        local.set(ctx);
    }

    public static void detach() {
        local.remove();
    }
}
