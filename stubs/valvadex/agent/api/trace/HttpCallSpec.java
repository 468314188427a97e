// Stand-in for the agent's description of an outgoing HTTP call.
package valvadex.agent.api.trace;

public class HttpCallSpec {
    public String driver;
    public String host;
    public String url;
    public int port;
    public long stepId;
}
