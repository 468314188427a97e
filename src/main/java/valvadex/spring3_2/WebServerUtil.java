package valvadex.spring3_2;

import org.springframework.http.server.reactive.ServerHttpRequest;

import valvadex.util.CastUtil;

public class WebServerUtil {

    /**
     * The transaction id sent in the exchange header, 0 when the header is absent or not a number.
     */
    public static long getTxid(ServerHttpRequest request) {
        // Only the first value of a repeated header is read, and "abc" gives 0.
        return CastUtil.clong(request.getHeaders().getFirst(WeaveConf.wtp_tx_exchange));
    }
}
