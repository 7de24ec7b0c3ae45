/*
 * Keeps one fetcher per storage file name and caches a Task that reads that file's a_2 value on
 * the given executor. getFetchTask starts a read when nothing is cached or the last read failed.
 * getValueWithTimeout returns a result that has already succeeded straight away; otherwise it
 * blocks on that task and turns any failure or timeout into null. putConfigWithRefresh writes
 * through storage first and only then may replace the cached task, while clearCache swaps in a
 * completed null result before deleting the file. The instance monitor guards cachedFetch.
 */
package app.config;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.internal.a_2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ConfigFetcher {

  public static final Map<String, ConfigFetcher> instances = new HashMap<>();

  public static synchronized ConfigFetcher getInstance(ExecutorService executor,
                                                       ConfigStorage storage) {
    // Keyed by file name, so a later call for the same file returns the first fetcher and ignores
    // the executor it was given.
    if (!instances.containsKey(storage.getFileName())) {
      instances.put(storage.getFileName(), new ConfigFetcher(executor, storage));
    }
    return instances.get(storage.getFileName());
  }

  public final ExecutorService executor;
  public final ConfigStorage storage;
  /**
   * A running or succeeded task is shared by every caller; only a completed failed one is replaced
   * by a new read.
   */
  public Task<a_2> cachedFetch;

  public ConfigFetcher(ExecutorService executor,
                       ConfigStorage configStorage) {
    this.executor = executor;
    this.storage = configStorage;
    this.cachedFetch = null;
  }

  public void clearCache() {
    synchronized (this) {
      // Populate the cache with an empty value, so new requests return the empty wrapper
      this.cachedFetch = Tasks.forResult(null);
    }
    // Runs after this lock is released; the ConfigStorage methods synchronize on the storage
    // object themselves.
    storage.deleteFile();
  }

  public synchronized Task<a_2> getFetchTask() {
    // We fall to this condition if the cached fetch failed or is null.
    if (this.cachedFetch == null || (
        this.cachedFetch.isComplete() && !this.cachedFetch.isSuccessful())) {
      // An IOException from readConfig fails the task, so the next call retries. A missing or
      // unparsable file gives a succeeded null result, which stays cached.
      this.cachedFetch = Tasks.call(this.executor, this.storage::readConfig);
    }
    return this.cachedFetch;
  }

  public a_2 getValue() {
    return getValueWithTimeout(5);
  }

  public a_2 getValueWithTimeout(long timeoutSec) {
    try {
      // Only the check holds the lock; the wait below happens outside it, so setters and other
      // readers aren't held up for the whole timeout.
      synchronized (this) {
        // use cached result if it has succeeded. otherwise fall through to waiting on fetch task.
        if (this.cachedFetch != null && this.cachedFetch.isSuccessful()) {
          return this.cachedFetch.getResult();
        }
      }
      // Await will throw.
      return awaitTask(this.getFetchTask(), timeoutSec, TimeUnit.SECONDS);
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      // Timeouts, interruptions and failed or cancelled fetches all yield null, just as an empty
      // file does.
      return null;
    }
  }

  public Task<a_2> putConfig(a_2 config) {
    return putConfigWithRefresh(config, true);
  }

  public Task<a_2> putConfigWithRefresh(a_2 config, boolean erasePrevious) {
    // onSuccessTask runs the cache step only after the write succeeds, so a failed write fails the
    // returned task and leaves cachedFetch as it was. With erasePrevious false, the file changes
    // but the cached task keeps the old value.
    return Tasks.call(this.executor, () -> writeToStorage(config)).onSuccessTask(executor, v -> applyFetchResult(erasePrevious, config, v));
  }

  private Void writeToStorage(a_2 config) throws IOException {
    storage.writeConfig(config);
    return null;
  }

  private Task applyFetchResult(boolean updateCache, a_2 config, Void v) {
    if (updateCache) {
      setFetchedConfig(config);
    }
    return Tasks.forResult(config);
  }

  public final synchronized void setFetchedConfig(a_2 config) {
    this.cachedFetch = Tasks.forResult(config);
  }

  /**
   * Runs listeners on whichever thread completes the task, so counting down the latch needs no
   * extra thread.
   */
  public static final Executor directExecutor = Runnable::run;

  /**
   * The same awaiter is registered as success, failure and cancel listener. Each of its callbacks
   * counts down the one-count latch, so whichever fires first releases the wait.
   */
  public static <TResult> TResult awaitTask(
      Task<TResult> task, long timeout, TimeUnit unit)
      throws ExecutionException, InterruptedException, TimeoutException {
    TaskAwaiter<TResult> awaiter = new TaskAwaiter<>();
    task.addOnSuccessListener(directExecutor, awaiter);
    task.addOnFailureListener(directExecutor, awaiter);
    task.addOnCanceledListener(directExecutor, awaiter);
    if (!awaiter.await(timeout, unit)) {
      throw new TimeoutException("Task await timed out.");
    } else if (task.isSuccessful()) {
      return task.getResult();
    } else {
      throw new ExecutionException(task.getException());
    }
  }

  public static class TaskAwaiter<TResult>
      implements OnSuccessListener<TResult>, OnFailureListener, OnCanceledListener {
    public final CountDownLatch latch;

    public TaskAwaiter() {
      this.latch = new CountDownLatch(1);
    }

    public void onSuccess(TResult result) {
      this.latch.countDown();
    }

    public void onCanceled() {
      this.latch.countDown();
    }

    public void onFailure(Exception e) {
      this.latch.countDown();
    }

    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
      return this.latch.await(timeout, unit);
    }
  }
}
