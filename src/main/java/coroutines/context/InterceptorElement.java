/*
 * Marks the interceptor element that CombineFolder always moves to the outermost position, found
 * through the InterceptorKey singleton.
 */
package coroutines.context;

import coroutines.context.ElementContext.ContextElement;
import coroutines.context.ElementContext.ContextKey;

public interface InterceptorElement extends ContextElement {
    /**
     * Set by a static method, so reading it runs this interface's initialization.
     */
    public static final int defaultOrder = initDefaultOrder();

    public static final class InterceptorKey implements ContextKey<InterceptorElement> {
        public static final InterceptorKey INSTANCE = new InterceptorKey();
    }

    static int initDefaultOrder() {
        return 0;
    }
}
