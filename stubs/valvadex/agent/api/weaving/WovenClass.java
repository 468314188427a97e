// Stand-in for the agent's woven class of an abstract or private inner template: a byte-buddy subclass
// in the template's package, made with the template's constructor when args are given, or allocated with
// none run and tied to the outer instance.
package valvadex.agent.api.weaving;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.dynamic.scaffold.subclass.ConstructorStrategy;

public class WovenClass {
    public static Object newInstance(Class<?> template, Object outer, Object... args) {
        try {
            Class<?> type = new ByteBuddy()
                    .subclass(template, args.length > 0 ? ConstructorStrategy.Default.IMITATE_SUPER_CLASS
                            : ConstructorStrategy.Default.NO_CONSTRUCTORS)
                    .make()
                    .load(template.getClassLoader(), ClassLoadingStrategy.UsingLookup
                            .of(MethodHandles.privateLookupIn(template, MethodHandles.lookup())))
                    .getLoaded();
            if (args.length > 0) {
                Object[] all = new Object[args.length + 1];
                all[0] = outer;
                System.arraycopy(args, 0, all, 1, args.length);
                Constructor<?> constructor = type.getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                return constructor.newInstance(all);
            }
            Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            Object instance = ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(type);
            Field outerField = template.getDeclaredField("this$0");
            outerField.setAccessible(true);
            outerField.set(instance, outer);
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
