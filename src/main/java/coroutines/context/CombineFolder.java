/*
 * The fold step ContextCombiner uses to merge contexts. acc is the context built so far and
 * element is the next element from the right-hand context. Any entry in acc with the same key is
 * dropped, so the newer element wins. The interceptor element is then moved to the outermost
 * position.
 */
package coroutines.context;

import coroutines.context.ElementContext.ContextElement;
import coroutines.context.InterceptorElement.InterceptorKey;

public final class CombineFolder extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public static final CombineFolder INSTANCE = new CombineFolder();

    public CombineFolder() {
        super(2);
    }

    @Override
    public Object invoke(Object o, Object o1) {
        ElementContext acc = (ElementContext) o;
        ContextElement element = (ContextElement) o1;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(acc, "acc");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(element, "element");
        ElementContext withoutElement = acc.minusKey(element.getKey());
        EmptyContext emptyContext = EmptyContext.INSTANCE;
        // acc held only this key, so the element replaces it and stands alone.
        if (withoutElement == emptyContext) {
            return element;
        }
        // reading the field makes sure the interceptor interface is initialized
        int defaultOrder = InterceptorElement.defaultOrder;
        InterceptorKey interceptorKey = InterceptorKey.INSTANCE;
        InterceptorElement interceptorElement = withoutElement.get(interceptorKey);
        if (interceptorElement == null) {
            return new CombinedContext(withoutElement, element);
        }
        ElementContext withoutInterceptor = withoutElement.minusKey(interceptorKey);
        if (withoutInterceptor == emptyContext) {
            return new CombinedContext(element, interceptorElement);
        }
        return new CombinedContext(new CombinedContext(withoutInterceptor, element), interceptorElement);
    }
}
