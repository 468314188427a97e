// Stand-in for the agent's mutable reference.
package valvadex.lang.ref;

public class OBJECT<T> {
    public T value;
}
