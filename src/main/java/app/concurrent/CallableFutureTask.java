/*
 * Runs a Callable as a future through a CallableRunner held in the volatile runner field, and
 * interrupts the running thread when the future is cancelled with mayInterruptIfRunning. Both
 * run() and done() clear runner when they finish, so a second run() does nothing and
 * pendingToString falls back to the parent text. The interrupt handshake works on the runner's
 * atomic slot, which may hold a Thread, an Interrupter, DONE or INTERRUPTED.
 */
package app.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.locks.LockSupport;

public final class CallableFutureTask<V> extends ChainingFuture.ExecutionFuture<V> implements RunnableFuture<V> {
    public volatile CallableRunner runner;

    public CallableFutureTask(Callable<V> callable) {
        runner = new CallableRunner(callable);
    }

    @Override
    public final void done() {
        CallableRunner callableRunner;
        Object value = this.value;
        // Only a cancellation that allows interrupts, seen while the runner still exists, goes
        // further; any other outcome just drops the runner.
        if ((value instanceof AbstractFuture.Cancellation) && ((AbstractFuture.Cancellation) value).mayInterruptIfRunning && (callableRunner = this.runner) != null) {
            Runnable done = InterruptibleTask.DONE;
            Runnable interrupted = InterruptibleTask.INTERRUPTED;
            Runnable currentRunner = callableRunner.get();
            if (currentRunner instanceof Thread) {
                InterruptibleTask.Interrupter interrupter = new InterruptibleTask.Interrupter(callableRunner);
                InterruptibleTask.Interrupter.setThread(interrupter, Thread.currentThread());
                // Swapping the thread for an Interrupter first means only one canceller
                // interrupts, and only while that thread still occupies the slot.
                if (callableRunner.compareAndSet(currentRunner, interrupter)) {
                    try {
                        ((Thread) currentRunner).interrupt();
                    } finally {
                        // A DONE found when INTERRUPTED is stored means the runner thread replaced
                        // the Interrupter meanwhile, so that thread is unparked.
                        if (callableRunner.getAndSet(interrupted) == done) {
                            LockSupport.unpark((Thread) currentRunner);
                        }
                    }
                }
            }
        }
        this.runner = null;
    }

    @Override
    public final String pendingToString() {
        CallableRunner callableRunner = this.runner;
        if (callableRunner != null) {
            return "task=[" + callableRunner + "]";
        }
        return super.pendingToString();
    }

    @Override
    public final void run() {
        CallableRunner callableRunner = this.runner;
        if (callableRunner != null) {
            callableRunner.run();
        }
        this.runner = null;
    }

    public final class CallableRunner extends InterruptibleTask<V> {
        public final Callable<V> callable;

        public CallableRunner(Callable<V> callable) {
            callable.getClass();
            this.callable = callable;
        }
    }
}
