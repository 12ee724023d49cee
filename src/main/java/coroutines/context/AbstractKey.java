/*
 * A context key tied to a base key, with a creator function that turns a context element into the
 * subtype E.
 */
package coroutines.context;

import coroutines.context.ElementContext.ContextElement;
import coroutines.context.ElementContext.ContextKey;

public abstract class AbstractKey<B extends ContextElement, E extends B> implements ContextKey<E> {
    public final kotlin.jvm.functions.Function1<ContextElement, E> creator;
    public final ContextKey<?> topKey;

    public AbstractKey(ContextKey<B> baseKey, kotlin.jvm.functions.Function1<? super ContextElement, ? extends E> creator) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        this.creator = (kotlin.jvm.functions.Function1<ContextElement, E>) (kotlin.jvm.functions.Function1) creator;
        // Flattens chains of keys: if key C is built on B, and B is built on A, then C stores A,
        // because B already stored A.
        this.topKey = baseKey instanceof AbstractKey ? ((AbstractKey) baseKey).topKey : baseKey;
    }
}
