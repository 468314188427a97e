// Stand-in for the agent's id generator: random, non-zero ids.
package valvadex.util;

import java.util.concurrent.ThreadLocalRandom;

public class KeyGen {
    public static long next() {
        return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }
}
