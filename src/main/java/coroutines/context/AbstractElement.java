package coroutines.context;

import coroutines.context.ElementContext.ContextElement;
import coroutines.context.ElementContext.ContextKey;

/**
 * One element acts as a context of size one: get and minusKey only match its own key.
 */
public abstract class AbstractElement implements ContextElement {
    private final ContextKey<?> key;

    @Override
    public <R> R fold(R initial, b4.b_2<? super R, ? super ContextElement, ? extends R> operation) {
        r.d_2.e(operation, "operation");
        return operation.b(initial, this);
    }

    @Override
    public <E extends ContextElement> E get(ContextKey<E> key) {
        r.d_2.e(key, "key");
        if (r.d_2.a(getKey(), key)) {
            return (E) this;
        }
        return null;
    }

    @Override
    public ElementContext minusKey(ContextKey<?> key) {
        r.d_2.e(key, "key");
        // Removing its own key yields the empty singleton. Any other key leaves this element
        // unchanged.
        return r.d_2.a(getKey(), key) ? EmptyContext.INSTANCE : this;
    }

    public AbstractElement(ContextKey<?> key) {
        r.d_2.e(key, "key");
        this.key = key;
    }

    @Override
    public ContextKey<?> getKey() {
        return this.key;
    }

    /**
     * Merging goes through ContextCombiner so the interceptor ordering rule applies.
     */
    public ElementContext plus(ElementContext context) {
        r.d_2.e(context, "context");
        return ContextCombiner.combine(this, context);
    }
}
