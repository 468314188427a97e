// Stand-in for the agent's view of an HTTP response.
package valvadex.agent.api.trace;

public interface Response {
    int getStatus();
}
