// Stand-in for the agent's transaction API: starts, registers, ends and prints transactions.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {
    public static TraceContext startTx(String name) {
        TraceContext ctx = new TraceContext(name);
        TraceContextManager.live.put(ctx.txid, ctx);
        TraceContextManager.attach(ctx);
        return ctx;
    }

    public static TraceContext startHttpTx(Request req, Response res) {
        TraceContext ctx = startTx(req.getMethod() + " " + req.getRequestURI());
        ctx.response = res;
        return ctx;
    }

    public static void endTx(TraceContext ctx, Throwable error) {
        if (ctx == null) {
            return;
        }
        if (ctx.response != null) {
            ctx.status = ctx.response.getStatus();
        }
        ctx.error = error;
        TraceContextManager.live.remove(ctx.txid);
        TraceContextManager.detach();
        System.out.println("[tx] " + ctx);
    }
}
