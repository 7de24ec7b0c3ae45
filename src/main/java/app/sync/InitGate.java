/*
 * Queues actions until initialize() is first called, then runs them once in the order they were
 * added; later calls run at once. The flag and queue are read and changed only under the lock,
 * while actions run outside it.
 */
package app.sync;

import java.util.ArrayList;
import java.util.List;

import app.util.Logger2;

/**
 * Defers actions until {@link #initialize()} has been called; later actions run immediately.
 */
public class InitGate {
    public final Object lock = new Object();
    public final List<Runnable> pendingActions = new ArrayList<>();
    public boolean initialized;

    public void initialize() {
        final List<Runnable> pendingActions;
        synchronized (lock) {
            if (initialized)
                return;
            initialized = true;
            // The queue is copied and cleared under the lock, so an action that calls
            // whenInitialized runs immediately instead of being queued.
            pendingActions = new ArrayList<>(this.pendingActions);
            this.pendingActions.clear();
        }
        for (final Runnable pendingAction : pendingActions) {
            try {
                pendingAction.run();
            } catch (Throwable e) {
                // A throwing action is logged, and the remaining ones still run.
                Logger2.logError(202101241921L, "await-initialized", e);
            }
        }
    }

    public void whenInitialized(Runnable action) {
        final boolean shouldRun;
        synchronized (lock) {
            shouldRun = initialized;
            if (!initialized)
                pendingActions.add(action);
        }
        if (shouldRun) {
            // The action runs on the caller's thread, and its exceptions reach the caller rather
            // than being logged.
            action.run();
        }
    }

}
