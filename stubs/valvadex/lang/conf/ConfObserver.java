// Stand-in for the agent's configuration observers: one a title, all run by the host after a change.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
    private static final Map<String, Runnable> observers = new ConcurrentHashMap<>();

    public static void add(String title, Runnable observer) {
        observers.put(title, observer);
    }

    public static void run() {
        observers.values().forEach(Runnable::run);
    }
}
