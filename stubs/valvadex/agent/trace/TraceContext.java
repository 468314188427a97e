// Stand-in for the agent's transaction context: the transaction's state, its steps and its multi-trace link.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.api.trace.Response;
import valvadex.util.CastUtil;
import valvadex.util.KeyGen;

public class TraceContext {
    public final long txid = KeyGen.next();
    public final String name;
    public final long startTime = System.currentTimeMillis();
    public final List<Object> profile = new ArrayList<>();
    public long mtid;
    public boolean mtid_build_checked;
    public Object option;
    public Response response;
    public int status;
    public Throwable error;
    public boolean async;
    public String callerPoid, callerSpec, customTraceId;
    public long callerTxid, callerStepId;

    public TraceContext(String name) {
        this.name = name;
    }

    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public static String transferPOID() {
        return String.valueOf(ProcessHandle.current().pid());
    }

    public static long getNextCallerStepId() {
        return KeyGen.next();
    }

    public String transferSPEC_URL1() {
        return name;
    }

    /** Encodes the mtid, this transaction and the calling step as "mtid,txid,stepId". */
    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + txid + "," + stepId;
    }

    /** Takes the caller's link back; the mtid it carries counts as built. */
    public void setTransferMTID_CALLERTX(String value) {
        String[] parts = value.split(",");
        mtid = CastUtil.clong(parts[0]);
        mtid_build_checked = true;
        if (parts.length == 3) {
            callerTxid = CastUtil.clong(parts[1]);
            callerStepId = CastUtil.clong(parts[2]);
        }
    }

    public void setCallerPOID(String poid) {
        callerPoid = poid;
    }

    public void setTransferSPEC_URL1(String spec) {
        callerSpec = spec;
    }

    public void customTrace(String id) {
        customTraceId = id;
    }

    public void asyncForward() {
        async = true;
    }

    public String toString() {
        return name + " txid=" + txid + " status=" + status + " elapsed=" + getElapsedTime() + "ms mtid=" + mtid
                + (callerPoid == null ? "" : " callerPoid=" + callerPoid + " callerTxid=" + callerTxid)
                + (error == null ? "" : " error=" + error) + " steps=" + profile;
    }
}
