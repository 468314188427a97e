// Stand-in for the agent's HTTP call tracing: builds a context's mtid once, sampled by mtrace_rate.
package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.util.KeyGen;

public class TraceHttpc {
    public static void setRatedMtraceKey(TraceContext ctx) {
        if (ctx.mtid_build_checked) {
            return;
        }
        long key = KeyGen.next();
        if (ConfMTrace.mtrace_rate > 0 && (ConfMTrace.mtrace_alltx_enabled || Math.abs(key % 100) < ConfMTrace.mtrace_rate)) {
            ctx.mtid = key;
        }
        ctx.mtid_build_checked = true;
    }
}
