/*
 * Wraps each scheduled task in a local future, hands that wrapper to the delegate scheduler and
 * returns a DelegatingScheduledFuture that pairs the two. Results, completion and the first step
 * of cancel come from the wrapper, while delay and ordering come from the delegate's own
 * ScheduledFuture. One-shot tasks use CallableFutureTask, with a Runnable turned into a Callable
 * that yields null. Periodic tasks use RunnableTaskFuture.
 */
package app.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DelegatingScheduledExecutorService extends DelegatingExecutorService implements ScheduledExecutorService {
    public final ScheduledExecutorService delegate;

    public DelegatingScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
        super(scheduledExecutorService);
        delegate = scheduledExecutorService;
    }

    @Override
    public final ScheduledFuture schedule(Runnable runnable, long delay, TimeUnit timeUnit) {
        // Executors.callable with a null result makes the returned future complete with null once
        // the runnable finishes.
        CallableFutureTask callableFutureTask = new CallableFutureTask(Executors.callable(runnable, null));
        return new DelegatingScheduledFuture(callableFutureTask, delegate.schedule(callableFutureTask, delay, timeUnit));
    }

    @Override
    public final ScheduledFuture scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit timeUnit) {
        // RunnableTaskFuture sets no value when a run ends normally, so the returned future
        // completes only on a thrown exception or on cancel.
        RunnableTaskFuture runnableTaskFuture = new RunnableTaskFuture(runnable);
        return new DelegatingScheduledFuture(runnableTaskFuture, delegate.scheduleAtFixedRate(runnableTaskFuture, initialDelay, period, timeUnit));
    }

    @Override
    public final ScheduledFuture scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit timeUnit) {
        RunnableTaskFuture runnableTaskFuture = new RunnableTaskFuture(runnable);
        return new DelegatingScheduledFuture(runnableTaskFuture, delegate.scheduleWithFixedDelay(runnableTaskFuture, initialDelay, delay, timeUnit));
    }

    @Override
    public final ScheduledFuture schedule(Callable callable, long delay, TimeUnit timeUnit) {
        CallableFutureTask callableFutureTask = new CallableFutureTask(callable);
        return new DelegatingScheduledFuture(callableFutureTask, delegate.schedule(callableFutureTask, delay, timeUnit));
    }

    public static final class DelegatingScheduledFuture<V> extends ForwardingFuture.Base<V> implements ScheduledFuture {
        public final ScheduledFuture<?> delegate;

        public DelegatingScheduledFuture(AbstractFuture abstractFuture, ScheduledFuture scheduledFuture) {
            super(abstractFuture);
            delegate = scheduledFuture;
        }

        @Override
        public final boolean cancel(boolean mayInterruptIfRunning) {
            // The delegate is cancelled only if this future itself just became cancelled; if it
            // was already done, false is returned and the delegate's schedule is left alone.
            if (!super.cancel(mayInterruptIfRunning)) {
                return false;
            }
            delegate.cancel(mayInterruptIfRunning);
            return true;
        }

        @Override
        public final int compareTo(Object other) {
            // A non-Delayed argument throws ClassCastException; ordering follows the delegate's
            // schedule, not the wrapper.
            Delayed delayed = (Delayed) other;
            return delegate.compareTo(delayed);
        }

        @Override
        public final long getDelay(TimeUnit timeUnit) {
            return delegate.getDelay(timeUnit);
        }
    }

    public static final class RunnableTaskFuture extends AbstractFuture.TrustedFuture<Void> implements Runnable {
        public final Runnable task;

        public RunnableTaskFuture(Runnable runnable) {
            runnable.getClass();
            task = runnable;
        }

        @Override
        public final String pendingToString() {
            return "task=[" + this.task + "]";
        }

        @Override
        public final void run() {
            try {
                this.task.run();
            } catch (Throwable throwable) {
                setException(throwable);
                // Rethrowing lets the delegate executor see the failure as well, and for a
                // periodic schedule that stops later runs.
                throw throwable;
            }
        }
    }
}
