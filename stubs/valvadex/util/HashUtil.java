// Stand-in for the agent's text hash.
package valvadex.util;

public class HashUtil {
    public static int hash(String text) {
        return text.hashCode();
    }
}
