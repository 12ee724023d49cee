package coroutines.context;

import coroutines.context.ElementContext.ContextElement;
import coroutines.context.ElementContext.ContextKey;

public abstract class AbstractKey<B extends ContextElement, E extends B> implements ContextKey<E> {
    public final b4.a_2<ContextElement, E> creator;
    public final ContextKey<?> topKey;

    public AbstractKey(ContextKey<B> baseKey, b4.a_2<? super ContextElement, ? extends E> creator) {
        r.d_2.e(baseKey, "baseKey");
        this.creator = (b4.a_2<ContextElement, E>) (b4.a_2) creator;
        // Nested keys collapse to the root base key, so every key in a chain of AbstractKeys
        // shares one topKey.
        this.topKey = baseKey instanceof AbstractKey ? ((AbstractKey) baseKey).topKey : baseKey;
    }
}
