/*
 * Stores an immutable context as a left-leaning chain, where each node pairs the earlier context
 * with one element. get searches from the newest element back toward the oldest. fold visits
 * elements oldest first. minusKey rebuilds only the nodes after the removed element and shares the
 * unchanged earlier chain.
 */
package coroutines.context;

import coroutines.context.ElementContext.ContextElement;
import coroutines.context.ElementContext.ContextKey;

/**
 * A context of two or more elements: left holds the earlier ones, element the one added last.
 */
public final class CombinedContext implements ElementContext {
    private final ElementContext left;
    private final ContextElement element;

    public CombinedContext(ElementContext left, ContextElement element) {
        // The Kotlin intrinsic throws when given a null argument, so neither field is ever null.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(left, "left");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(element, "element");
        this.left = left;
        this.element = element;
    }

    @Override
    public <E extends ContextElement> E get(ContextKey<E> key) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
        // The last added element is looked at first, then the ones before it.
        E found = element.get(key);
        return found != null ? found : left.get(key);
    }

    @Override
    public <R> R fold(R initial, kotlin.jvm.functions.Function2<? super R, ? super ContextElement, ? extends R> operation) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(operation, "operation");
        // The left side is folded first, so operation sees elements in the order they were added:
        // for A then B the result is operation(operation(initial, A), B).
        return operation.invoke(left.fold(initial, operation), element);
    }

    @Override
    public ElementContext minusKey(ContextKey<?> key) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
        // The newest element matches the key, so the remaining chain is left, unchanged.
        if (element.get(key) != null) {
            return left;
        }
        ElementContext newLeft = left.minusKey(key);
        // When left had no match it comes back as the same object, so this node is reused and
        // nothing is copied.
        if (newLeft == left) {
            return this;
        }
        // A lone remaining element stands for itself, as the empty singleton is detected by identity.
        return newLeft == EmptyContext.INSTANCE ? element : new CombinedContext(newLeft, element);
    }
}
