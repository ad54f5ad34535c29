package app.coroutine;

public interface Continuation2<T> {
    CoroutineContext getContext();

    /**
     * Resumes the suspended computation with its result.
     */
    void resumeWith(Object result);
}
