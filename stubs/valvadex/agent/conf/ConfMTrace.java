// Stand-in for the agent's multi-trace settings: plain fields that the host sets.
package valvadex.agent.conf;

public class ConfMTrace {
    public static boolean mtrace_enabled = true;
    public static boolean stat_mtrace_enabled = true;
    public static boolean mtid_mtrace_enabled = true;
    public static boolean mtrace_alltx_enabled = false;
    public static boolean _custom_trace_header_enabled = false;
    public static int mtrace_rate = 100;
    public static String _trace_mtrace_poid_key = "x-vx-poid";
    public static String _trace_mtrace_spec_key1 = "x-vx-spec";
    public static String _trace_mtrace_caller_key = "x-vx-caller";
    public static String custom_trace_header_key = "x-vx-custom";
}
