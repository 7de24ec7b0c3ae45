package app.config;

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

import l2.d_2;
import l2.e_2;
import l2.h_2;
import l2.k_2;

/**
 * Keeps one fetcher per storage file name. Every cache and read path below goes through this
 * fetcher's own monitor.
 */
public class ConfigFetcher {

  public static final Map<String, ConfigFetcher> instances = new HashMap<>();

  public static synchronized ConfigFetcher getInstance(ExecutorService executor,
                                                       ConfigStorage storage) {
    // The executor is used only when the first fetcher for this file name is created. Later calls
    // return that fetcher with its original executor.
    if (!instances.containsKey(storage.getFileName())) {
      instances.put(storage.getFileName(), new ConfigFetcher(executor, storage));
    }
    return instances.get(storage.getFileName());
  }

  public final ExecutorService executor;
  public final ConfigStorage storage;
  public h_2<a_2> cachedFetch;

  public ConfigFetcher(ExecutorService executor,
                       ConfigStorage configStorage) {
    this.executor = executor;
    this.storage = configStorage;
    this.cachedFetch = null;
  }

  /**
   * The cache is replaced before the file is deleted, so callers arriving during deletion get the
   * empty value and never a read of the old file.
   */
  public void clearCache() {
    synchronized (this) {
      // Populate the cache with an empty value, so new requests return the empty wrapper
      this.cachedFetch = k_2.d(null);
    }
    storage.deleteFile();
  }

  /**
   * While the cached value is kept, every caller gets the same object back, so readConfig is not
   * scheduled again.
   */
  public synchronized h_2<a_2> getFetchTask() {
    // We fall to this condition if the cached fetch failed or is null.
    if (this.cachedFetch == null || (
        this.cachedFetch.n() && !this.cachedFetch.o())) {
      this.cachedFetch = k_2.b(this.executor, this.storage::readConfig);
    }
    return this.cachedFetch;
  }

  public a_2 getValue() {
    return getValueWithTimeout(5);
  }

  /**
   * Returns null on timeout, interruption or execution failure, as well as when readConfig itself
   * yields null.
   */
  public a_2 getValueWithTimeout(long timeoutSec) {
    try {
      // The monitor is released before waiting. Holding it while waiting would block
      // setFetchedConfig and getFetchTask on other threads for the whole timeout.
      synchronized (this) {
        // use cached result if it has succeeded. otherwise fall through to waiting on fetch task.
        if (this.cachedFetch != null && this.cachedFetch.o()) {
          return this.cachedFetch.l();
        }
      }
      // Await will throw.
      return awaitTask(this.getFetchTask(), timeoutSec, TimeUnit.SECONDS);
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      return null;
    }
  }

  public h_2<a_2> putConfig(a_2 config) {
    return putConfigWithRefresh(config, true);
  }

  /**
   * erasePrevious is passed on as updateCache. With false the file is written but cachedFetch is
   * left unchanged.
   */
  public h_2<a_2> putConfigWithRefresh(a_2 config, boolean erasePrevious) {
    return k_2.b(this.executor, () -> writeToStorage(config)).p(executor, v -> applyFetchResult(erasePrevious, config, v));
  }

  private Void writeToStorage(a_2 config) throws IOException {
    storage.writeConfig(config);
    return null;
  }

  private h_2 applyFetchResult(boolean updateCache, a_2 config, Void v) {
    if (updateCache) {
      setFetchedConfig(config);
    }
    return k_2.d(config);
  }

  public final synchronized void setFetchedConfig(a_2 config) {
    this.cachedFetch = k_2.d(config);
  }

  /**
   * Runs each runnable on the calling thread, so no extra thread is needed just to open the latch.
   */
  public static final Executor directExecutor = Runnable::run;

  /**
   * The same awaiter is registered through e, d and a. Each of its callbacks counts down the
   * one-count latch, so whichever fires first releases the wait.
   */
  public static <TResult> TResult awaitTask(
      h_2<TResult> task, long timeout, TimeUnit unit)
      throws ExecutionException, InterruptedException, TimeoutException {
    TaskAwaiter<TResult> awaiter = new TaskAwaiter<>();
    task.e(directExecutor, awaiter);
    task.d(directExecutor, awaiter);
    task.a(directExecutor, awaiter);
    if (!awaiter.await(timeout, unit)) {
      throw new TimeoutException("Task await timed out.");
    } else if (task.o()) {
      return task.l();
    } else {
      throw new ExecutionException(task.k());
    }
  }

  /**
   * Latch count is 1. Further countDown calls after the first are no-ops, so several callbacks
   * firing is harmless.
   */
  public static class TaskAwaiter<TResult>
      implements e_2<TResult>, d_2, l2.b_2 {
    public final CountDownLatch latch;

    public TaskAwaiter() {
      this.latch = new CountDownLatch(1);
    }

    public void b(TResult result) {
      this.latch.countDown();
    }

    public void a() {
      this.latch.countDown();
    }

    public void d(Exception e) {
      this.latch.countDown();
    }

    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
      return this.latch.await(timeout, unit);
    }
  }
}
