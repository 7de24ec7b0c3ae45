package app.sync;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executor which will call a termination action when the last tasks has completed execution
 */
public class TerminatingExecutor implements Executor {

    public final Executor delegate;

    public final AtomicInteger taskCount;
    public volatile Runnable startAction, terminationAction;
    // lock required to ensure listener invocation order
    public final Object lock = new Object();
    public boolean idle = true;

    public TerminatingExecutor(Executor delegate) {
        this.delegate = delegate;
        this.taskCount = new AtomicInteger();
    }

    @Override
    public void execute(final Runnable task) {
        // Counted before handing off, so queued tasks keep the count above zero and termination
        // waits for them.
        taskCount.incrementAndGet();
        try {
            delegate.execute(new Runnable() {
                @Override
                public void run() {
                    // notify that a task has started
                    synchronized (lock) {
                        // Start action runs once per idle-to-busy transition; sharing the lock with
                        // termination keeps the two from overlapping.
                        if (idle) {
                            idle = false;
                            if (startAction != null) {
                                try {
                                    startAction.run();
                                } catch (Throwable e) {
                                    // A throwing start action skips the task, so its count is released
                                    // here.
                                    countDown();
                                    throw e;
                                }
                            }
                        }
                    }
                    try {
                        task.run();
                    } catch (Throwable e) {
                        // notify if last task terminates due to an exception
                        synchronized (lock) {
                            // A failing task still counts down before the exception propagates.
                            countDown();
                        }
                        throw e;
                    }
                    // notify that a task has completed execution
                    synchronized (lock) {
                        // Termination runs on the last finishing task's thread while holding the lock.
                        countDown();
                    }
                }
            });
        } catch (RuntimeException e) {
            // A rejected task never runs, so its count is released here.
            synchronized (lock) {
                // Only a busy executor ends here; an idle one never ran the start action.
                if (idle) {
                    taskCount.decrementAndGet();
                } else {
                    countDown();
                }
            }
            throw e;
        }
    }

    /**
     * Counts one task out; the last one out makes the executor idle and runs the termination
     * action. Called under the lock.
     */
    public final void countDown() {
        if (taskCount.decrementAndGet() == 0) {
            idle = true;
            if (terminationAction != null) {
                terminationAction.run();
            }
        }
    }

    /**
     * Includes tasks queued in the delegate but not yet started.
     */
    public int countTasks() {
        return taskCount.get();
    }

    public void setTerminationAction(Runnable action) {
        this.terminationAction = action;
    }

}
