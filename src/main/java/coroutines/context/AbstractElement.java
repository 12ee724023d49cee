/*
 * A context element that also acts as a context holding only itself, identified by the key given
 * to its constructor. fold applies the operation once, to this element. get returns this element
 * only for an equal key, and minusKey gives the empty context for that key. plus hands merging to
 * ContextCombiner.
 */
package coroutines.context;

import coroutines.context.ElementContext.ContextElement;
import coroutines.context.ElementContext.ContextKey;

public abstract class AbstractElement implements ContextElement {
    private final ContextKey<?> key;

    @Override
    public <R> R fold(R initial, kotlin.jvm.functions.Function2<? super R, ? super ContextElement, ? extends R> operation) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operation, "operation");
        return operation.invoke(initial, this);
    }

    @Override
    public <E extends ContextElement> E get(ContextKey<E> key) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
        // Keys are compared with a null-safe equals. The unchecked cast holds as long as the key
        // was built for this element's type.
        if (kotlin.jvm.internal.Intrinsics.areEqual(getKey(), key)) {
            return (E) this;
        }
        return null;
    }

    @Override
    public ElementContext minusKey(ContextKey<?> key) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
        return kotlin.jvm.internal.Intrinsics.areEqual(getKey(), key) ? EmptyContext.INSTANCE : this;
    }

    public AbstractElement(ContextKey<?> key) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    @Override
    public ContextKey<?> getKey() {
        return this.key;
    }

    /**
     * If context is EmptyContext.INSTANCE, the result is this element itself; otherwise entries in
     * context replace this element when they have the same key.
     */
    public ElementContext plus(ElementContext context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        return ContextCombiner.combine(this, context);
    }
}
