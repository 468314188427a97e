// Stand-in for the agent's view of an incoming HTTP request.
package valvadex.agent.api.trace;

public interface Request {
    String getMethod();

    String getRequestURI();
}
