/*
 * Implemented by anything that exposes an ElementContext through getContext.
 */
package coroutines.context;

public interface ContextProvider<T> {
    ElementContext getContext();
}
