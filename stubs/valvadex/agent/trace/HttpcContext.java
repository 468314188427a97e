// Stand-in for the agent's outgoing HTTP call step.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {
    public final TraceContext ctx;
    public final HttpCallSpec spec;
    public int status;
    public String reason;
    public Throwable error;

    public HttpcContext(TraceContext ctx, HttpCallSpec spec) {
        this.ctx = ctx;
        this.spec = spec;
    }

    public String toString() {
        return "HTTPC " + spec.driver + " " + spec.host + ":" + spec.port + spec.url + " stepId=" + spec.stepId
                + " status=" + status + (reason == null ? "" : " " + reason) + (error == null ? "" : " error=" + error);
    }
}
