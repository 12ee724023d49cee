/*
 * The context with no elements: get always returns null, fold returns the initial value unchanged,
 * and minusKey returns itself. ContextCombiner and CombineFolder compare against INSTANCE with ==,
 * so code must use this singleton rather than another EmptyContext.
 */
package coroutines.context;

import java.io.Serializable;

public final class EmptyContext implements ElementContext, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public <E extends ContextElement> E get(ContextKey<E> key) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public <R> R fold(R initial, kotlin.jvm.functions.Function2<? super R, ? super ContextElement, ? extends R> operation) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operation, "operation");
        return initial;
    }

    @Override
    public ElementContext minusKey(ContextKey<?> key) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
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
