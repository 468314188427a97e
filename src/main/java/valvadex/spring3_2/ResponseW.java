package valvadex.spring3_2;

import org.springframework.http.HttpStatusCode;
import org.springframework.http.server.reactive.ServerHttpResponse;

import valvadex.agent.api.trace.Response;

/**
 * The agent's view of a WebFlux response.
 */
public class ResponseW implements Response {

    private ServerHttpResponse response;

    public ResponseW(ServerHttpResponse response) {
        this.response = response;
    }

    /**
     * A response whose status was never set goes out as 200.
     */
    public int getStatus() {
        // Read on each call, not in the constructor, so a status the handler sets later is still
        // seen.
        HttpStatusCode code = response.getStatusCode();
        return code == null ? 200 : code.value();
    }
}
