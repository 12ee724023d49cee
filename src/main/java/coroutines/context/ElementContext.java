/*
 * A keyed set of elements. It can be folded over, looked up by key, and reduced with minusKey.
 * Each element is itself a context.
 */
package coroutines.context;

public interface ElementContext {

    public interface ContextKey<E extends ContextElement> {}

    public interface ContextElement extends ElementContext {

        public static final class ContextCombiner {
            public static ElementContext combine(ContextElement element, ElementContext context) {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
                // Combining with EmptyContext.INSTANCE returns element unchanged. Otherwise each
                // element of context is folded into element with CombineFolder, so for a shared
                // key the entry from context wins.
                return context != EmptyContext.INSTANCE ? (ElementContext) context.fold(element, CombineFolder.INSTANCE) : element;
            }
        }

        @Override
        <E extends ContextElement> E get(ContextKey<E> key);

        ContextKey<?> getKey();
    }

    <R> R fold(R r, kotlin.jvm.functions.Function2<? super R, ? super ContextElement, ? extends R> operation);

    <E extends ContextElement> E get(ContextKey<E> key);

    ElementContext minusKey(ContextKey<?> key);
}
