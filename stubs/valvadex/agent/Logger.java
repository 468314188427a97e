// Stand-in for the agent's Logger: prints to standard error, at most once per interval for checkOk.
package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {
    private static final Map<String, Long> last = new ConcurrentHashMap<>();

    public static boolean checkOk(String id, int sec) {
        long now = System.currentTimeMillis();
        Long before = last.get(id);
        if (before != null && now - before < sec * 1000L) {
            return false;
        }
        last.put(id, now);
        return true;
    }

    public static void println(String id, Object message) {
        System.err.println("[" + id + "] " + message);
    }

    public static void println(String id, int sec, Object message) {
        println(id, message);
    }
}
