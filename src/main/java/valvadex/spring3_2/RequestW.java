/*
 * Adapts a reactive ServerHttpRequest to the agent's Request; DispatcherHandlerTest expects a
 * transaction named from these two values, such as "GET /missing".
 */
package valvadex.spring3_2;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import valvadex.agent.api.trace.Request;

/**
 * The agent's view of a WebFlux request.
 */
public class RequestW implements Request {

    private ServerHttpRequest request;

    public RequestW(ServerHttpRequest request, ServerWebExchange exchange) {
        this.request = request;
    }

    public String getMethod() {
        return request.getMethod().name();
    }

    /**
     * Path only, without the query string.
     */
    public String getRequestURI() {
        return request.getPath().value();
    }
}
