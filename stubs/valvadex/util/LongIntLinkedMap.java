// Stand-in for the agent's bounded long-to-int map, kept in insertion order; add adds to a key's count.
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LongIntLinkedMap {
    private final LinkedHashMap<Long, Integer> table;
    private int max = Integer.MAX_VALUE;

    public LongIntLinkedMap(int initCapacity, float loadFactor) {
        table = new LinkedHashMap<Long, Integer>(initCapacity, loadFactor) {
            protected boolean removeEldestEntry(Map.Entry<Long, Integer> eldest) {
                return size() > max;
            }
        };
    }

    public synchronized LongIntLinkedMap setMax(int max) {
        this.max = max;
        return this;
    }

    public synchronized boolean isFull() {
        return table.size() >= max;
    }

    public synchronized void clear() {
        table.clear();
    }

    public synchronized int get(long key) {
        return table.getOrDefault(key, 0);
    }

    public synchronized void add(long key, int value) {
        table.merge(key, value, Integer::sum);
    }
}
