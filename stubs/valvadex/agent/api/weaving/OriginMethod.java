// Stand-in for the agent's call to the original method body: runs what the host registered for the
// calling template method.
package valvadex.agent.api.weaving;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class OriginMethod {
    private static final Map<String, Supplier<?>> originals = new ConcurrentHashMap<>();

    public static void register(Class<?> template, String method, Supplier<?> original) {
        originals.put(template.getName() + "." + method, original);
    }

    public static Object call() {
        String caller = StackWalker.getInstance()
                .walk(frames -> frames.skip(1).findFirst().map(f -> f.getClassName() + "." + f.getMethodName()).get());
        Supplier<?> original = originals.get(caller);
        if (original == null) {
            throw new IllegalStateException("no original registered for " + caller);
        }
        return original.get();
    }
}
