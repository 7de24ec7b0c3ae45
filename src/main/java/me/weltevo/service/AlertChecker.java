package me.weltevo.service;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import app.jobs.WorkerPool;
import app.match.MacroRepository;
import app.support.AppSettings;
import app.util.TextUtils2;
import me.weltevo.jobs.Job;
import me.weltevo.macros.MacroAction;
import recorder.WebViewHelper;

/**
 * Runs the check tasks of CheckerService on a WorkerPool: higher priorities first, one check per
 * host at a time (unless same-host concurrency is on), one real-browser check at a time. After a
 * real-browser check with recorded steps (logins), the next real-browser check of that host waits
 * until the browser data has been cleared.
 */
public class AlertChecker {
    public static final int MAX_THREADS = 5;
    public static final String WEBVIEW_KEY = "webview";

    public final MacroRepository macroRepo;
    public final Context context;
    public final WorkerPool<AlertTask> pool;
    public volatile boolean sameHostConcurrent;
    public volatile boolean lowPriority;
    public int threadPriority = Thread.NORM_PRIORITY;

    public AlertChecker(MacroRepository macroRepo, Context context) {
        this.macroRepo = macroRepo;
        this.context = context;
        this.pool = new WorkerPool<>("checker", new HostDependencies(), new Runnable() {
            @Override
            public void run() {
                WebViewHelper.clearBrowserData(AlertChecker.this.context);
            }
        }, MAX_THREADS, true);
        this.sameHostConcurrent = AppSettings.getInstance(context).isSameHostConcurrent();
        refreshThreadCount();
        pool.startWorkers();
    }

    /**
     * Blocks until every given task has run or was dropped.
     */
    public void runChecks(List<AlertTask> tasks) throws InterruptedException {
        for (AlertTask task : tasks) {
            task.host = getHost(task.job);
            task.hasMacros = macroRepo.getMacroCount(task.job.getId()) > 0;
        }
        pool.submit(tasks);
        pool.awaitNoConflict(tasks);
    }

    public void refreshThreadCount() {
        pool.setConcurrency(AppSettings.getInstance(context).getSimultaneousChecks());
    }

    public void setPoolFlag(boolean sameHostConcurrent) {
        this.sameHostConcurrent = sameHostConcurrent;
    }

    /**
     * Applies a priority to the worker threads for now; applyThreadPriority restores the
     * configured one.
     */
    public void setThreadPriority(int priority) {
        for (WorkerPool<AlertTask>.Worker worker : pool.workers) {
            worker.setPriority(priority);
        }
    }

    public void applyThreadPriority() {
        setThreadPriority(lowPriority ? Thread.MIN_PRIORITY : threadPriority);
    }

    /** While recording, checks run at the lowest priority. */
    public void setLowPriority(boolean low) {
        if (lowPriority != low) {
            lowPriority = low;
            applyThreadPriority();
        }
    }

    /** Clears the browser data now, e.g. after a recording. */
    public void cleanup() {
        pool.lock.lock();
        try {
            pool.cleanupAction.run();
            pool.reservedKeys.clear();
        } finally {
            pool.lock.unlock();
        }
    }

    /**
     * The host the job loads first: its first recorded address, else its own address.
     */
    public final String getHost(Job job) {
        String url = job.getAddress();
        try {
            final List<MacroAction> macros = macroRepo.loadMacros(job.getId());
            if (!macros.isEmpty() && macros.get(0).getType() == MacroAction.Type.Address
                    && macros.get(0).getTarget() != null) {
                url = macros.get(0).getTarget();
            }
        } catch (MacroRepository.MacroException e) {
            // a locked job runs into its own error when checked
        }
        if (url == null) {
            return null;
        }
        return TextUtils2.getHost2(url);
    }

    public final class HostDependencies implements WorkerPool.TaskDependencies<AlertTask> {
        @Override
        public Set<String> getLockKeys(AlertTask task) {
            final Set<String> keys = new HashSet<>();
            if (task.job.getRealWebBrowser()) {
                keys.add(WEBVIEW_KEY);
            }
            if (!sameHostConcurrent && task.host != null) {
                keys.add(task.host);
            }
            return keys;
        }

        @Override
        public Set<String> getReleaseKeys(AlertTask task) {
            if (task.skipMacros || !task.hasMacros || !task.job.getRealWebBrowser() || task.host == null) {
                return Collections.emptySet();
            }
            return Collections.singleton(task.host);
        }

        @Override
        public Set<String> getBlockingKeys(AlertTask task) {
            if (!task.job.getRealWebBrowser() || task.host == null) {
                return Collections.emptySet();
            }
            return Collections.singleton(task.host);
        }
    }

    /**
     * One check. Higher priorities run first; equal ones in the order they were made.
     */
    public abstract static class AlertTask implements WorkerPool.Task<AlertTask> {
        public static final AtomicLong counter = new AtomicLong();

        public final Job job;
        public final int priority;
        public final long sequence = counter.incrementAndGet();
        public String host;
        public boolean hasMacros;
        /** Set when the task ended without running, so nothing of it needs cleaning up. */
        protected boolean skipMacros;

        public AlertTask(Job job, int priority) {
            this.job = job;
            this.priority = priority;
        }

        @Override
        public int compareTo(AlertTask other) {
            if (priority != other.priority) {
                return priority > other.priority ? -1 : 1;
            }
            return Long.compare(sequence, other.sequence);
        }
    }
}
