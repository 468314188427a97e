package valvadex.spring3_2;

/**
 * Thread-bound, so a value left set carries into later calls.
 */
public class StaticThreadLocal {
    /**
     * The step id that an outgoing call on this thread belongs to, or null when there is none.
     */
    public static final ThreadLocal<Long> stepIdTable = new ThreadLocal<Long>();
}
