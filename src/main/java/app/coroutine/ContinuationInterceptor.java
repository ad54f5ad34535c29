/*
 * Context element that can wrap a continuation and later release a wrapped one; Key.INSTANCE is
 * its single lookup key.
 */
package app.coroutine;

public interface ContinuationInterceptor extends CoroutineContext.Element {
    int DEFAULT_FLAGS = 0;

    <T> Continuation<T> interceptContinuation(Continuation<? super T> continuation);

    void releaseInterceptedContinuation(Continuation<?> continuation);

    final class Key implements CoroutineContext.Key<ContinuationInterceptor> {
        public static final Key INSTANCE = new Key();
    }
}
