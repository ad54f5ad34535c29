/*
 * Future completed by hand, either with a value through set or by mirroring another
 * ListenableFuture through setFuture. Both compete through a compare-and-set of value from null,
 * so only the first completion wins and later calls return false.
 */
package app.concurrent;

import com.google.common.util.concurrent.ListenableFuture;

public final class SettableFuture<V> extends AbstractFuture.TrustedFuture<V> {
    public final boolean set(V v) {
        Object newValue;
        if (v == null) {
            // A null value field means pending, so a null result is stored as the NULL sentinel;
            // set(null) followed by set("x") keeps NULL, and the second call returns false.
            newValue = AbstractFuture.NULL;
        } else {
            newValue = v;
        }
        if (!AbstractFuture.ATOMIC_HELPER.casValue(this, null, newValue)) {
            return false;
        }
        AbstractFuture.releaseWaiters(this, false);
        return true;
    }

    public final boolean setFuture(ListenableFuture<? extends V> future) {
        AbstractFuture.Failure failure;
        future.getClass();
        Object currentValue = this.value;
        if (currentValue == null) {
            if (future.isDone()) {
                // An input that is already done is copied in directly, with no placeholder or
                // listener.
                Object doneValue = AbstractFuture.getDone(future);
                if (!AbstractFuture.ATOMIC_HELPER.casValue(this, null, doneValue)) {
                    return false;
                }
                AbstractFuture.releaseWaiters(this, false);
                return true;
            }
            AbstractFuture.SetFuture setFuture = new AbstractFuture.SetFuture(this, future);
            // The SetFuture placeholder claims this future first. Its listener later copies
            // future's result in.
            if (AbstractFuture.ATOMIC_HELPER.casValue(this, null, setFuture)) {
                try {
                    future.addListener(setFuture, DirectExecutor.INSTANCE);
                } catch (Throwable throwable) {
                    try {
                        failure = new AbstractFuture.Failure(throwable);
                    } catch (Error error) {
                        failure = AbstractFuture.Failure.FALLBACK_INSTANCE;
                    } catch (Exception exception) {
                        failure = AbstractFuture.Failure.FALLBACK_INSTANCE;
                    }
                    // This replaces the placeholder only if it is still there, and true is
                    // returned either way because this future was already claimed.
                    AbstractFuture.ATOMIC_HELPER.casValue(this, setFuture, failure);
                }
                return true;
            }
            currentValue = this.value;
        }
        // A lost race against a cancellation is passed on to future with the same interrupt
        // flag.
        if (currentValue instanceof AbstractFuture.Cancellation) {
            future.cancel(((AbstractFuture.Cancellation) currentValue).mayInterruptIfRunning);
        }
        return false;
    }
}
