// Stand-in for the agent's trace settings: the header keys whose values are not shown.
package valvadex.agent.conf;

import java.util.HashSet;

public class ConfTrace {
    public static final Keys trace_http_header_ignore_keys = new Keys();

    public static class Keys extends HashSet<String> {
        public boolean hasKey(String key) {
            return contains(key);
        }
    }
}
