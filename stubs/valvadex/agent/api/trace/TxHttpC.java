// Stand-in for the agent's outgoing HTTP call API: a call becomes a step of the thread's transaction.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxHttpC {
    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        return ctx == null ? null : new HttpcContext(ctx, spec);
    }

    public static void endHttpc(Object stat, int status, String reason, Throwable error) {
        HttpcContext call = (HttpcContext) stat;
        call.status = status;
        call.reason = reason;
        call.error = error;
        call.ctx.profile.add(call);
    }
}
