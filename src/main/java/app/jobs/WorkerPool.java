/*
 * Runs Comparable tasks on a fixed set of worker threads that share one lock-guarded queue. Each
 * task's lock keys are held while it runs, so queued tasks that share one of those keys wait. When
 * a task finishes, its release keys join a reserved set, and any task whose blocking keys hit that
 * set waits until the last stuck worker runs cleanupAction and clears the set. The conditions wake
 * workers and waiting callers on new work, task completion, cleanup, an empty pool and resume.
 * Call startWorkers once after construction; shutdown sets stopped and wakes every waiter.
 */
package app.jobs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.net.CollectionUtils;
import app.util.Logger2;

public class WorkerPool<T extends WorkerPool.Task<T>> {

  /**
   * Union of the lock keys of all running tasks.
   */
  public final Set<String> runningKeys = new HashSet();
  /**
   * Release keys of finished tasks, kept until cleanup clears them.
   */
  public final Set<String> reservedKeys = new HashSet();
  public final TaskDependencies<T> dependencies;
  public final Lock lock = new ReentrantLock();
  public final Condition workAvailable = this.lock.newCondition();
  public final Condition taskFinished = this.lock.newCondition();
  public final Condition cleanupDone = this.lock.newCondition();
  public final Condition drained = this.lock.newCondition();
  public final Condition resumed = this.lock.newCondition();
  public final Runnable cleanupAction;
  public final Collection<T> queued;
  public final Collection<T> running;
  public final int threadCount;
  public final List<WorkerPool<T>.Worker> workers;
  public boolean paused;
  /**
   * Cap on the number of tasks running at once; it starts at the worker count and setConcurrency
   * may change it.
   */
  public transient int concurrency;
  public transient boolean stopped;
  /**
   * When set and no queued task is free of conflicts, a worker takes the first queued task
   * regardless of its keys.
   */
  public transient boolean draining;

  public WorkerPool(String name,
                    TaskDependencies<T> dependencies,
                    Runnable cleanupAction,
                    int maxWorkerCount,
                    boolean sorted) {
    this.cleanupAction = cleanupAction;
    this.threadCount = maxWorkerCount;
    this.concurrency = maxWorkerCount;
    this.dependencies = dependencies;
    // A TreeSet drops tasks that compare equal and iterates in compareTo order; a PriorityQueue
    // keeps duplicates, but its iterator, which the scan in processNext uses, follows no
    // particular order.
    this.queued = sorted ? new TreeSet() : new PriorityQueue<>();
    this.running = new ArrayList(maxWorkerCount);
    this.workers = new ArrayList(maxWorkerCount);

    for (int i = 0; i < maxWorkerCount; ++i) {
      this.workers.add(new Worker(name + "-" + i));
    }
  }

  public void startWorkers() {
    for (int i = 0; i < threadCount; ++i) {
      workers.get(i).start();
    }

    stopped = false;
  }

  public void submit(Collection<? extends T> tasks) {
    this.lock.lock();
    this.queued.addAll(tasks);
    this.workAvailable.signalAll();
    this.lock.unlock();
  }

  public final boolean areAllWorkersAwaitingCleanup() {
    for (int i = 0; i < threadCount; ++i) {
      if (workers.get(i).state != WorkerState.AWAITING_CLEANUP) {
        return false;
      }
    }
    return true;
  }

  /**
   * Waits for a single signal on drained, which a worker sends when it finds the queue empty with
   * nothing running, or which shutdown sends.
   */
  public void awaitDrained() throws InterruptedException {
    try {
      this.lock.lock();
      if (this.queued.isEmpty() && this.running.isEmpty()) {
        return;
      }

      drained.await();
    } finally {
      this.lock.unlock();
    }
  }

  /**
   * Rechecks after every taskFinished signal until neither running nor queued holds any of the
   * given tasks.
   */
  public void awaitNoConflict(Collection<? extends T> tasks) throws InterruptedException {
    Set<T> uniq = new HashSet(tasks);
    while (true) {
      try {
        lock.lock();
        if (!CollectionUtils.containsAny(uniq, this.running)
            && !CollectionUtils.containsAny(uniq, this.queued)) {
          break;
        }
        taskFinished.await();
      } finally {
        lock.unlock();
      }
    }
  }

  public void runCleanup() {
    if (!this.reservedKeys.isEmpty()) {
      this.cleanupAction.run();
      this.reservedKeys.clear();
    }
  }

  public void setDraining(boolean on) {
    draining = on;
  }

  public void setConcurrency(int maxConcurrent) {
    if (concurrency == maxConcurrent) {
      return;
    }

    concurrency = maxConcurrent;
    // The signal makes workers waiting for a finished task recheck the cap; if the lock is busy,
    // the signal is skipped and the workers read the new cap on their next wakeup.
    if (lock.tryLock()) {
      taskFinished.signalAll();
      lock.unlock();
    }
  }

  public void setPaused(boolean on) {
    this.lock.lock();
    this.paused = on;
    if (!on) {
      resumed.signalAll();
    }
    lock.unlock();
  }

  public void shutdown() {
    this.lock.lock();
    try {
      stopped = true;
      workAvailable.signalAll();
      taskFinished.signalAll();
      cleanupDone.signalAll();
      drained.signalAll();
      resumed.signalAll();
      workers.clear();
    } finally {
      this.lock.unlock();
    }
  }

  public interface TaskDependencies<D extends Task> {

    Set<String> getLockKeys(D task);

    Set<String> getReleaseKeys(D task);

    Set<String> getBlockingKeys(D task);
  }

  public interface Task<T extends Task> extends Comparable<T> {

    void execute();
  }

  /**
   * Each worker records its state, but only AWAITING_CLEANUP is read, by
   * areAllWorkersAwaitingCleanup.
   */
  public enum WorkerState {
    SEARCHING_WORK, EXECUTING_TASK, AWAITING_TASK_FINISHED, AWAITING_CLEANUP, AWAITING_WORK, PAUSED
  }

  public class Worker extends Thread {

    public WorkerState state = WorkerState.SEARCHING_WORK;

    public Worker(String name) {
      super(name);
    }

    /**
     * Each call either waits once and returns so that run can start over, or claims one task, runs
     * it outside the lock and then records its completion.
     */
    public final void processNext() {
      T next = null;
      Set<String> taskLockKeys = null;
      try {
        lock.lock();
        while (paused) {
          if (stopped) {
            return;
          }
          state = WorkerState.PAUSED;
          resumed.await();
        }

        if (running.size() >= concurrency) {
          state = WorkerState.AWAITING_TASK_FINISHED;
          taskFinished.await();
          return;
        }

        if (queued.isEmpty()) {
          this.state = WorkerState.AWAITING_WORK;
          if (running.isEmpty()) {
            drained.signalAll();
          }
          workAvailable.await();
          return;
        }

        int lockBlocked = 0;
        int cleanupBlocked = 0;
        Iterator<T> iterator = queued.iterator();

        // Picks the first task whose lock keys miss runningKeys and whose blocking keys miss
        // reservedKeys. For example, while a running task holds A, a task locking {A} is skipped
        // and counted in lockBlocked, whereas one locking {B} with no blocking keys is taken.
        while (iterator.hasNext()) {
          T task = iterator.next();
          taskLockKeys = dependencies.getLockKeys(task);
          Set<String> lockRunningConflicts = new HashSet(taskLockKeys);
          lockRunningConflicts.retainAll(runningKeys);
          Set<String> blocking = dependencies.getBlockingKeys(task);
          Set<String> blockingReservedConflicts = new HashSet(blocking);
          blockingReservedConflicts.retainAll(reservedKeys);
          if (lockRunningConflicts.isEmpty() && blockingReservedConflicts.isEmpty()) {
            queued.remove(task);
            next = task;
            break;
          }

          if (!lockRunningConflicts.isEmpty()) {
            ++lockBlocked;
          }

          if (!blockingReservedConflicts.isEmpty()) {
            ++cleanupBlocked;
          }
        }

        if (next == null && draining) {
          Iterator<T> iter = queued.iterator();
          next = iter.next();
          iter.remove();
          taskLockKeys = dependencies.getLockKeys(next);
        }

        // The queue isn't empty, so every task left unchosen raised at least one counter; a lock
        // conflict is waited out first, since a finishing task clears its lock keys.
        if (next == null) {
          if (lockBlocked > 0) {
            state = WorkerState.AWAITING_TASK_FINISHED;
            taskFinished.await();
          } else {
            if (cleanupBlocked <= 0) {
              throw new Error("cannot be");
            }

            this.state = WorkerState.AWAITING_CLEANUP;
            // The last worker to arrive runs cleanup while holding the lock and then wakes the
            // rest.
            if (areAllWorkersAwaitingCleanup()) {
              cleanupAction.run();
              reservedKeys.clear();
              cleanupDone.signalAll();
            } else {
              cleanupDone.await();
            }

            state = WorkerState.SEARCHING_WORK;
          }
          return;
        }

        // Keys are recorded before the lock is released, so no other worker can claim a
        // conflicting task in the meantime.
        running.add(next);
        runningKeys.addAll(taskLockKeys);
        state = WorkerState.EXECUTING_TASK;
      } catch (InterruptedException e) {
        return;
      } finally {
        lock.unlock();
      }

      try {
        // Any Throwable is logged, so the worker still releases the task's keys below and carries
        // on.
        next.execute();
      } catch (Throwable e) {
        Logger2.logError(892389523L, "job-execute", e);
      }

      lock.lock();

      try {
        running.remove(next);
        // These release keys may now block other tasks until the next cleanup.
        reservedKeys.addAll(dependencies.getReleaseKeys(next));
        runningKeys.removeAll(taskLockKeys);
        taskFinished.signalAll();
      } finally {
        lock.unlock();
      }
    }

    public void run() {
      while (!stopped) {
        try {
          this.processNext();
        } catch (Throwable e) {
          Logger2.logError(7235329L, "worker-run", e);
          // Only a Throwable escaping processNext, such as the Error above, ends this worker's
          // loop early.
          break;
        }
      }
    }
  }
}
