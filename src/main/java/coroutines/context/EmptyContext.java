package coroutines.context;

import java.io.Serializable;

/**
 * Identity for plus and fold. Other code tests for it with == against INSTANCE.
 */
public final class EmptyContext implements ElementContext, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public <E extends ContextElement> E get(ContextKey<E> key) {
        r.d_2.e(key, "key");
        return null;
    }

    @Override
    public <R> R fold(R initial, b4.b_2<? super R, ? super ContextElement, ? extends R> operation) {
        r.d_2.e(operation, "operation");
        // Folding nothing returns initial unchanged, and the operation is never called.
        return initial;
    }

    @Override
    public ElementContext minusKey(ContextKey<?> key) {
        r.d_2.e(key, "key");
        return this;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
