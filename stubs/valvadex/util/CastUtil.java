// Stand-in for the agent's conversion helper.
package valvadex.util;

public class CastUtil {
    /** The number in s, 0 when s is null or not a number. */
    public static long clong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
