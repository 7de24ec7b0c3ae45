/*
 * Runs a background Android service that checks tracked pages (jobs) and acts on the results.
 * onCreate builds the key store, database stores, page cache, JobManager and AlertScheduler in a
 * fixed order; start commands, binds and broadcasts then feed work into it. A check runs as
 * CheckTask → runMatchingChecks → AlertChecker tasks → runJob, and the results drive
 * notifications, query-manager condition updates, webhooks and rescheduling. Threads share the
 * atomic flags, the throttle set of timed entries, runningJobs, cancelledIds and queuedChecks. The
 * service stops itself, and on high memory kills its process, only when it is idle, the finishing
 * task's request id is the current one and no throttle entry is live.
 */
package me.weltevo.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.archive.AlertArchive;
import app.archive.AlertExporter;
import app.jobs.DiffJobResult;
import app.jobs.DiffListener;
import app.jobs.JobResult;
import app.jobs.PageChecker;
import app.setup.ComponentSetup;
import app.db.CachingMacroStore;
import app.db.DatabaseHelper;
import app.db.IconCache;
import app.db.LogStore;
import app.sync.TerminatingExecutor;
import app.filter.FilterStore;
import filters.SequentialFilterList;
import app.html.ConnectivityChecker;
import app.html.HtmlForm;
import app.html.WebSession;
import app.AppContext;
import app.logs.LogRecord;
import app.logs.LogStore2;
import app.keystore.CryptoUtils;
import app.keystore.KeyStore2;
import app.keystore.KeyStoreImpl;
import app.net.ExpiringSet;
import app.net.RateLimiter;
import app.match.MacroRepository;
import app.queue.JobQueue;
import recorder.WebSessionFactory;
import recorder.WebViewPage;
import startup.WorkerSetup;
import app.store.FilePageCache;
import app.store.JobListener;
import app.store.JobProvider;
import app.store.JobStore;
import app.store.Snapshot;
import app.store.PageCache;
import app.support.AlertScheduler;
import app.support.AnalyticsLogger;
import app.support.AppLinks;
import app.support.AppSettings;
import app.support.Notifier;
import app.support.UsageTracker;
import app.util.AppConfig;
import app.util.FileUtils;
import app.util.Logger2;
import app.util.StringUtils;
import app.webhook.HttpSender;
import app.webhook.PayloadBuilder;
import app.webhook.WebhookConfig;
import app.webhook.WebhookRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import me.weltevo.Query;
import me.weltevo.R;
import me.weltevo.activity.JobLogActivity;
import me.weltevo.activity.MainApplication;
import me.weltevo.android.SystemClockSource;
import me.weltevo.exe.ExecutionEnv;
import me.weltevo.jobs.IJobMatcher;
import me.weltevo.jobs.Job;
import me.weltevo.jobs.JobManager;
import me.weltevo.jobs.JobSelector;
import me.weltevo.jobs.UnseenChangesStore;
import me.weltevo.macros.MacroAction;
import me.weltevo.tasker.ConditionQueryReceiver;
import me.weltevo.tasker.QueryManager;
import me.weltevo.tasker.QueryTarget;
import me.weltevo.tasker.TaskerSender;
import me.weltevo.tasker.TrackerAttributes;

/**
 * Besides running checks, it serves job lookups to other components through the JobProvider
 * methods, which all go to jobManager.
 */
public class CheckerService extends Service implements JobProvider {
    /**
     * Key bytes shared by every instance through a static field: attachState puts them on start
     * intents as extra "s", initKeyStore loads them into the key store, and onUnlocked and
     * updateSchedule refresh them from the unlocked key store.
     */
    public static byte[] pendingState;
    public final IBinder binder = new LocalBinder();
    /**
     * Five worker threads; executeTask runs every check, import-free task through the wrapper on
     * the next line, and onDestroy shuts this pool down.
     */
    public Executor executor = Executors.newFixedThreadPool(5);
    public TerminatingExecutor terminatingExecutor = new TerminatingExecutor((ExecutorService) executor);
    public AppSettings settings;
    public JobManager jobManager;
    /**
     * Set while a non-"due" CheckTask runs, so that a second such task that arrives meanwhile
     * returns empty results at once.
     */
    public final AtomicBoolean allRunning = new AtomicBoolean(false);
    public final AtomicBoolean bound = new AtomicBoolean(false);
    public final AtomicBoolean shuttingDown = new AtomicBoolean(false);
    /**
     * Number of runCheck calls in progress; shouldShutdown will not report a shutdown while it is
     * above zero.
     */
    public final AtomicInteger activeChecks = new AtomicInteger(0);
    /**
     * Holds the start id of the latest onStartCommand, or the random id of the latest bind;
     * stopIfIdle stops the service only from the task whose requestId equals it.
     */
    public final AtomicInteger currentCheckId = new AtomicInteger(-100);
    /**
     * Result of the last updateSchedule made by a CheckTask; when false, the task tries stopIfIdle
     * after finishing.
     */
    public boolean serviceActive = true;
    public FilterStore filterStore;
    public AlertChecker alertChecker;
    /**
     * Set by setRecording(true) and cleared by the first check that runs after recording has
     * ended, which also calls alertChecker.cleanup().
     */
    public volatile boolean recordingPending;
    public long startTime;
    public WebSessionFactory sessionFactory;
    /**
     * Guards sessionFactory, which is created lazily and reconfigured for each job in runJob.
     */
    public final Object webSessionLock = new Object();
    public JobListener jobResults;
    public MacroRepository macroRepo;
    public JobStore jobStore;
    public PageCache pageCache;
    public ConnectivityChecker connectivity;
    public Notifier notifier;
    public AlertScheduler scheduler;
    public boolean foreground;
    public DatabaseHelper dbHelper;
    public LogBridge logBridge;
    public final AtomicInteger taskCounter = new AtomicInteger(0);

    /**
     * Request ids of CheckTasks queued by startChecks; startChecks drops a request once two are
     * present, and each task removes its id when it finishes.
     */
    public final Collection<Integer> queuedChecks = new ArrayList<>(4);
    /**
     * Named entries that each live for a set time: "activity" 300000 ms (5 min),
     * "foreground-check" 420000 ms (7 min) and "recording" 480000 ms (8 min). While any entry is
     * live, shouldShutdown returns false and stopIfIdle keeps the service running.
     */
    public final ExpiringSet throttle = new ExpiringSet(new SystemClockSource());
    /**
     * Jobs that are inside runJob right now; all access is synchronized on the set itself.
     */
    public final Set<Job> runningJobs = new HashSet<>();
    /**
     * Check ids that cancelCheck has cancelled; every queued AlertTask looks here before it runs
     * and releases its job instead of checking it.
     */
    public final Set<Integer> cancelledIds = new HashSet<>();
    public boolean timeBlocked;
    public HttpSender httpSender;
    public KeyStore2 keyStore;

    /**
     * Returns whether key bytes were attached; the "s" extra is read again by startChecks and by
     * the default branch of onStartCommand.
     */
    public static boolean attachState(Intent intent) {
        if (pendingState != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("s", pendingState);
            intent.putExtras(bundle);
            return true;
        }
        return false;
    }

    public static void setPendingState(byte[] state) {
        pendingState = state;
    }

    /**
     * The service is started before binding so that it keeps running after clients unbind. A
     * failed start is retried once, one second later on the main thread; bindService runs right
     * away either way, and the result of attachState is ignored.
     */
    public static void startAndBind(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, CheckerService.class);
        try {
            context.startService(intent);
        } catch (Exception e) {
            // retry once the main thread had a moment
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        context.startService(intent);
                    } catch (Exception e2) {
                        Logger2.logError(201910221231L, "bind start service", e2);
                    }
                }
            }, 1000L);
        }
        attachState(intent);
        context.bindService(intent, connection, 129);
    }

    public static void launch(Context context, int caller) {
        launch(context, caller, new Bundle());
    }

    /**
     * The caller code selects the branch in onStartCommand. Because the extras are added after it,
     * a "caller" key in extras replaces the given one.
     */
    public static void launch(Context context, int caller, Bundle extras) {
        Intent intent = new Intent(context, CheckerService.class);
        intent.putExtra("caller", caller);
        intent.putExtras(extras);
        attachState(intent);
        // On API 26+, or when the persistent notification is on, the service is started as a
        // foreground service; when that throws, it falls back to a plain startService.
        if (Build.VERSION.SDK_INT >= 26 || AppSettings.getInstance(context).isPersistentNotification()) {
            try {
                ContextCompat.startForegroundService(context, intent);
                return;
            } catch (Exception e) {
                Logger2.logError(202210091825L, "fgs from " + caller, e);
            }
        }
        try {
            context.startService(intent);
        } catch (Exception e) {
            Logger2.logError(202210161306L, "fgs-backup", e);
        }
    }

    /**
     * Rotates every character by the given amount within the range starting at '0' (74 characters).
     */
    public static String shiftString(String s, int shift) {
        // Works on UTF-16 chars. Example with shift 1: 'A' (65) → (65+1−48) % 74 + 48 = 66, 'B'.
        // Java's % keeps the sign, so a char that falls below '0' stays there: '0' with shift −1 →
        // (−1 % 74) + 48 = 47, '/'.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i2 = 0; i2 < s.length(); i2++) {
            sb.append((char) (((((s.charAt(i2) + shift) - 48) % 74) + 48)));
        }
        return sb.toString();
    }

    /**
     * Called from the HttpSender callback; it shows a toast only when the response reports failure
     * and does nothing on success.
     */
    private void reportWebhookFailure(HttpSender.Response response) {
        if (!response.isSuccess()) {
            showToast("Webhook failed: " + response.getMessage());
        }
    }

    /**
     * Compares the current time with the timestamp encoded in the given key.
     */
    public static final boolean isBeforeDeadline(String key) {
        // Long.parseLong throws NumberFormatException when the shifted text is not a decimal
        // number.
        return System.currentTimeMillis() < Long.parseLong(shiftString(key, -25));
    }

    @Override
    public IBinder onBind(Intent intent) {
        markActivity();
        bound.set(true);
        final int checkId = (int) (Math.random() * Integer.MAX_VALUE);
        currentCheckId.set(checkId);
        logStatus("---- START: onBind");
        handleStartCommand(intent, checkId);
        return binder;
    }

    /**
     * When timeBlocked is already true this only starts the checks. Otherwise it computes the flag
     * and starts nothing; checks begin on a later start command.
     */
    private void updateTimeBlock(Intent intent, Integer checkId) {
        if (timeBlocked) {
            startChecks(intent, checkId);
            return;
        }
        // True when the "use_time_disabling" config is off, when the deadline check passes, or on
        // API 27 and below.
        timeBlocked = !AppConfig.getBoolean("use_time_disabling")
                || isBeforeDeadline("JPJORQKNIQPLN") || Build.VERSION.SDK_INT <= 27;
        // Forced back to false while the updater is not due or "migration_force" holds text.
        if (!getMainApp().getUpdater().isDue() || !StringUtils.isEmpty(AppConfig.getString("migration_force"))) {
            timeBlocked = false;
        }
    }

    /**
     * Builds a new Handler on each call, so the action always runs on the main thread, whichever
     * thread posts it.
     */
    public static void postDelayed(Runnable action, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(action, delayMillis);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.foreground = false;
        this.startTime = SystemClock.elapsedRealtime();
        settings = AppSettings.getInstance(this);
        // On API 26+ the foreground notice is posted early, because a service started with
        // startForegroundService must call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundNotice();
        }
        initKeyStore();
        dbHelper = new DatabaseHelper(this, keyStore);
        dbHelper.initStores();
        jobStore = dbHelper.getJobStore();
        notifier = Notifier.getInstance(this, this);
        jobResults = dbHelper.getVersionStore();
        macroRepo = new CachingMacroStore(dbHelper.getMacroStore());
        logBridge = new LogBridge(dbHelper.getLogStore());
        filterStore = dbHelper.getStore();

        // Cached pages live in files under "check-cache" in the app's files dir; the cast on the
        // next statement assumes this FilePageCache.
        File pageCacheDir = new File(getApplicationContext().getFilesDir(), "check-cache");
        pageCache = new FilePageCache(pageCacheDir);

        jobManager = new JobManager(jobStore, logBridge,
                jobResults, macroRepo, filterStore, (FilePageCache) pageCache);

        jobManager.setActivePeriod(settings.getQuietTime());
        JobQueue<Job> runner = jobManager.getJobQueue();
        runner.setMaxConcurrent(settings.getSimultaneousChecks());

        scheduler = new AlertScheduler(getApplicationContext(), runner, settings);
        scheduler.setLoggingEnabled(settings.isSchedulerLogging());
        connectivity = ConnectivityChecker.getInstance();
        logStatus("++++ onCreate");

        // A failed reload is only logged, so the service still comes up with whatever jobs the
        // manager holds.
        try {
            jobManager.reload();
        } catch (Exception e) {
            Logger2.logError(1257497891L, "loading jobs", e);
        }
        postForegroundUpdate();
        initTasker();
        httpSender = new HttpSender(1, "WelteVo/1.7.1-w");

        registerReceivers();
        initNotifierAsync();
    }

    @SuppressLint("StaticFieldLeak")
    public final void initNotifierAsync() {
        // Runs on AsyncTask's own executor, not through executeTask, so it does not count among
        // terminatingExecutor's tasks.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                UnseenChangesStore unseen = getUnseenStore();
                notifier.restoreUnseenChanges(unseen, jobStore);
                notifier.refresh();
                return null;
            }
        }.execute();
    }

    public final <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
        // All check work goes through terminatingExecutor so that its countTasks covers it;
        // stopIfIdle runs inside such a task and treats more than one task as other work.
        task.executeOnExecutor(terminatingExecutor, params);
    }

    public final void postForegroundUpdate() {
        // The action handed to terminatingExecutor calls updateForeground, which drops the
        // foreground notice once no tasks and no due checks remain.
        terminatingExecutor.setTerminationAction(new Runnable() {
            @Override
            public void run() {
                updateForeground(false, false);
            }
        });
    }

    public void markActivity() {
        throttle.put("activity", 300000L);
    }

    public final void initKeyStore() {
        // Any failure while loading the key store is logged and rethrown as RuntimeException,
        // which aborts onCreate. Key bytes already in pendingState replace the loaded ones.
        File safeDir = new File(getApplicationContext().getFilesDir(), "safe");

        try {
            keyStore = new KeyStoreImpl(safeDir);
            keyStore.load();

            if (pendingState != null) {
                keyStore.setKeyBytes(pendingState);
            }
        } catch (Exception e) {
            Logger2.logError(48662074266L, "initsec", e);
            throw new RuntimeException(e);
        }
        // Unlocking and locking the key store are routed to onUnlocked and onMasterPasswordNeeded.
        keyStore.addListener(new KeyStore2.KeyStoreListener() {
            @Override
            public void onUnlocked() {
                CheckerService.this.onUnlocked();
            }

            @Override
            public void onLocked() {
                CheckerService.this.onMasterPasswordNeeded();
            }
        });
    }

    public void onVersionChanged(Job job, int versionId) {
        boolean changed = jobManager.scheduleRetry(job, versionId);

        // The |= operator evaluates its right side every time, so the unseen change is
        // acknowledged even when scheduleRetry already returned true.
        changed |= getUnseenStore().acknowledge(job.getId(), versionId);

        if (changed) {
            QueryManager.requestConditionQuery(getApplicationContext());
        }
        // The change notification is cancelled only when versionId is the job's latest stored
        // version.
        Snapshot result = jobResults.loadLatestForJob(job.getId());
        if (result != null && result.getId() == versionId) {
            Notifier notifier = Notifier.getInstance(this, this);
            notifier.cancelChange(job);
        }
    }

    public final void initTasker() {
        // Throwable is caught so that a failing query manager cannot break onCreate.
        try {
            QueryManager qm = getTaskerManager();
            qm.addJobs(jobManager.getAllJobs());
            if (qm.onServiceRegistered()) {
                QueryManager.requestConditionQuery(getApplicationContext());
            }
        } catch (Throwable e) {
            Logger2.logError(89982352L, "init-tasker", e);
        }
    }

    public final boolean isRecording() {
        return throttle.contains("recording");
    }

    public final boolean isMemoryHigh() {
        // memoryMb counts native heap plus other PSS; for example, 320 MB is high and 300 MB is
        // not.
        return memoryMb() > 300;
    }

    public final boolean hasChecksDue() {
        return settings.isServiceEnabled() && jobManager.hasRunnableJobs();
    }

    /**
     * A null filter list is stored as an empty one; registerJob then adds the job to the query
     * manager and refreshes the schedule, the foreground notice and the UI.
     */
    public void addJob(Job job, Snapshot version, List<MacroAction> macros,
                       SequentialFilterList filters) {
        jobManager.addJob(job, version, macros, filters == null ?
                Collections.emptyList() : filters.getFilters());
        registerJob(job);
    }

    public void cancelCheck(int id) {
        // Every running job is marked pending, not only those of this check; the id recorded below
        // makes AlertTasks of this check that have not started release their jobs.
        synchronized (runningJobs) {
            for (Job job : runningJobs) {
                job.setPending(true);
            }
        }
        synchronized (cancelledIds) {
            cancelledIds.add(id);
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this process get it;
     * "check-type" carries the CheckTask tag.
     */
    public void broadcastChecked(int checkId, String queryType) {
        Intent intent = new Intent("me.weltevo.checked");
        intent.putExtra("complete", true);
        intent.putExtra("check-id", checkId);
        intent.putExtra("check-type", queryType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void broadcastUpdate() {
        Intent intent = new Intent("me.weltevo.update");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void removeJobs(Collection<Job> getJobs) {
        for (Job job : getJobs) {
            jobManager.removeJob(job);
        }
    }

    /**
     * Each job is refreshed and all jobs renumbered before the condition query, notifier refresh
     * and reschedule run, so these see the final numbering; the UI broadcast comes last.
     */
    public void saveJobs(Collection<Job> jobs) {
        for (Job job : jobs) {
            jobManager.refreshJob(job);
        }
        jobManager.renumberJobs();
        QueryManager.requestConditionQuery(this);
        notifier.refresh();
        updateSchedule(false);
        broadcastUpdate();
    }

    public void saveJobChange(Job job) {
        notifier.cancelChange(job);
        notifier.removeProblemJob(job);
        notifier.refresh();
        QueryManager.requestConditionQuery(getApplicationContext());
        refreshAfterChange();
        broadcastUpdate();
    }

    /**
     * The job is marked finished first so that saveJobChange reschedules without it; launcher
     * shortcuts exist only from API 25, hence the version check.
     */
    public void deleteJob(Job job) {
        jobManager.markFinished(job);
        saveJobChange(job);
        if (Build.VERSION.SDK_INT >= 25) {
            getMainApp().getNotificationHelper().removeShortcut(job.getGuid().toString());
        }
    }

    public void exportAlerts(AlertExporter exporter, Uri uri) {
        new ExportTask(exporter, getApplicationContext(), uri).execute();
    }

    public void importArchive(AlertArchive archive) {
        new ImportTask(archive).execute();
    }

    public void checkJobWithView(final WebView view, final int id, final DiffListener listener) {
        // Sets the log batch to this job so LogBridge shows its INFO records as toasts.
        // Real-browser jobs that are running are marked pending before this one starts with the
        // given view.
        Job job = findJobById(id);
        logBridge.setCurrentBatch(job.getId());
        synchronized (runningJobs) {
            for (Job job1 : runningJobs) {
                if (job1.getRealWebBrowser()) {
                    job1.setPending(true);
                }
            }
        }
        executeTask(new JobCheckTask(job, view, listener));
        getMainApp().getNotificationHelper().reportShortcutUsed(job);
    }

    /**
     * Checks a single job right away; checkJobWithView and checkJobNow create it.
     */
    public class JobCheckTask extends AsyncTask<Void, Void, Void> {
        public final Job job;
        public final WebView view;
        public final DiffListener listener;

        public JobCheckTask(Job job, WebView view, DiffListener listener) {
            this.job = job;
            this.view = view;
            this.listener = listener;
        }

        @Override
        public Void doInBackground(Void... params) {
            // With a view the run gets priority 5, without one 3. Only the view case adds the
            // "foreground-check" entry, which makes other runs skip real-browser jobs that have no
            // view of their own.
            boolean foreground = view != null;
            try {
                int taskId = taskCounter.addAndGet(1);
                int priority;
                if (foreground) {
                    priority = 5;
                } else {
                    priority = 3;
                }
                if (foreground) {
                    throttle.put("foreground-check", 420000L);
                }
                // forceLoad is true, so the job is checked even when it is already updated and the
                // connectivity backoff is reset.
                runMatchingChecks(false, JobSelector.ofJob(job), null, priority,
                        view, listener, true, taskId);
            } finally {
                if (foreground) {
                    throttle.remove("foreground-check");
                }
            }
            // Sits outside the finally block, so it runs only when the check returns normally.
            updateSchedule(false);
            return null;
        }
    }

    /**
     * Picks jobs under the jobManager lock, wraps each in an AlertTask and runs them outside the
     * lock, then tallies the results. Returns the JobResults the tasks produced; the list is
     * synchronized because tasks add to it from AlertChecker threads.
     */
    public final Collection<JobResult> runMatchingChecks(boolean allJobs, IJobMatcher matcher,
                                                         ExecutionEnv env, int priority,
                                                         WebView webView, DiffListener listener,
                                                         boolean forceLoad, final int checkId) {
        final Collection<JobResult> results = Collections.synchronizedList(new ArrayList<JobResult>());

        applySettings();

        logStatus("waiting for executing jobs...");
        boolean needMasterkey = false;
        final List<AlertChecker.AlertTask> runners;
        synchronized (jobManager) {
            // Once shouldShutdown has set shuttingDown, no new checks start.
            if (shuttingDown.get()) {
                logStatus("shutting down instead of checking");
                return results;
            }

            List<Job> jobs;
            // allJobs takes the manager's queued jobs, a null matcher takes the active jobs, and a
            // matcher is applied to a copy of all jobs.
            if (allJobs) {
                jobs = jobManager.getQueuedJobs();
            } else if (matcher == null) {
                jobs = jobManager.copyActiveJobs();
            } else {
                jobs = jobManager.copyAllJobs();
            }
            runners = new ArrayList<AlertChecker.AlertTask>(jobs.size());
            logStatus("executing " + jobs.size() + " jobs...");
            // Read once, before any task runs, so a task can tell when the service went out of
            // RUNNING during this batch.
            final boolean wasOnline = getServiceState() == ServiceState.RUNNING;
            for (final Job job : jobs) {
                // Real-browser jobs are skipped while the "foreground-check" entry is live, unless
                // this run has its own WebView.
                if (throttle.contains("foreground-check") && job.getRealWebBrowser() && webView == null) {
                    continue;
                }

                // Jobs with a deadline are skipped; without forceLoad, so are jobs that are
                // already updated.
                if (job.hasDeadline()) {
                    continue;
                }
                if (!forceLoad && job.isUpdated()) {
                    continue;
                }
                if (matcher != null) {
                    if (!matcher.matches2(job)) {
                        continue;
                    }
                }
                // A job whose macros cannot load needs the master key; it is flagged and skipped,
                // and the master-password notification is shown once after all tasks have run.
                try {
                    getMacroRepo().loadMacros(job.getId());
                } catch (MacroRepository.MacroException e) {
                    job.setMasterKeyNeeded(true);
                    job.setLastCheckResult(Job.CheckResult.MasterkeyRequired);
                    needMasterkey = true;
                    continue;
                }
                // Marked modified while queued; release() clears this flag and the pending flag
                // when the task does not run.
                job.setModified(true);
                runners.add(new AlertChecker.AlertTask(job, priority) {
                    @Override
                    public void execute() {
                        // State can change between queuing and running, so recording, deadline and
                        // cancellation are checked again when the task starts.
                        if (job.getRealWebBrowser() && isRecording()) {
                            release();
                            return;
                        }

                        if (job.hasDeadline()) {
                            release();
                            return;
                        }
                        synchronized (cancelledIds) {
                            if (cancelledIds.contains(checkId)) {
                                release();
                                return;
                            }
                        }

                        // When the service left RUNNING or connectivity reports a failure, the job
                        // is only logged and released.
                        if (wasOnline && getServiceState() != ServiceState.RUNNING) {
                            logStatus("Service was disabled during checks: " + getServiceState());
                        } else {
                            String msg = connectivity.getFailureReason(true);
                            if (msg != null) {
                                logStatus("connectivity problem: " + msg + " state:" + connectivity.getState() + ", ex: " + connectivity.getLastError() + ": " + connectivity.getBackoffMillis() + " -> check skipped");
                            } else {
                                logStatus("connectivity seems ok");
                                // Only scheduled runs (allJobs without forceLoad) ask
                                // jobManager.canRun; forced and matcher runs skip that gate.
                                if (!forceLoad) {
                                    if (allJobs) {
                                        if (!jobManager.canRun(job)) {
                                            release();
                                            return;
                                        }
                                    }
                                }
                                DiffListener progressListener = listener;
                                if (progressListener == null) {
                                    progressListener = new ProgressReporter(job);
                                }
                                // Without a caller listener, a ProgressReporter stores the
                                // progress on the job. A null result adds nothing to results.
                                JobResult result = runJob(job, webView, progressListener, env);
                                if (result == null) {
                                    return;
                                }
                                results.add(result);
                                return;
                            }
                        }
                        release();
                    }

                    public final void release() {
                        skipMacros = true;
                        job.setModified(false);
                        job.setPending(false);
                    }
                });
            }
            // With no tasks, the method returns before the AlertChecker is created or connectivity
            // is reset.
            if (runners.isEmpty()) {
                logStatus("no job was due");
                return results;
            }
            if (forceLoad) {
                connectivity.reset();
            }
            // Created once and kept; when it is first made off unmetered WiFi with mobile
            // concurrency off, its thread priority is set to 1.
            if (alertChecker == null) {
                alertChecker = new AlertChecker(macroRepo, getApplicationContext());
                if (jobManager.getConnection() != JobManager.ConnectionType.WIFI && !settings.isMobileConcurrent()) {
                    alertChecker.setThreadPriority(1);
                }
            }
            boolean recording = isRecording();
            alertChecker.setLowPriority(recording);
            // The first run after recording has ended cleans up the checker and clears the pending
            // flag.
            if (recordingPending && !recording) {
                alertChecker.cleanup();
                recordingPending = false;
            }
        }
        try {
            // Blocks until all tasks are done; when interrupted, every task's job has its modified
            // flag cleared and the results gathered so far are kept.
            alertChecker.runChecks(runners);
        } catch (InterruptedException e2) {
            for (AlertChecker.AlertTask task : runners) {
                task.job.setModified(false);
            }
            Logger2.logError(89613529L, "interrupted", e2);
        }
        int changed = 0;
        int errors = 0;
        // Null results are skipped, ContentChanged counts as a change and other error results
        // count as errors. Example: changed, error and unchanged give changed=1 and errors=1, with
        // three checks recorded.
        for (final JobResult result : results) {
            Job.CheckResult r = result.getCheckResult();
            if (r == null) {
                continue;
            }
            if (r == Job.CheckResult.ContentChanged) {
                changed++;
            } else if (r.getError()) {
                errors++;
            }
        }
        logStatus("... " + results.size() + " jobs were executed");
        // When recordCheck returns true, yesterday's totals are logged and sent to analytics, and
        // the foreground notice is rebuilt so that it shows the new counts.
        if (settings.recordCheck(results.size(), changed, errors)) {
            int yesterdayChecks = settings.getYesterdayChecks();
            int yesterdayChanges = settings.getYesterdayChanges();
            int yesterdayErrors = settings.getYesterdayErrors();
            logStatus("Yesterday's checks: " + yesterdayChecks + ", changes: " + yesterdayChanges + ", errors: " + yesterdayErrors);
            AnalyticsLogger.logYesterdayStats(yesterdayChecks, yesterdayChanges, yesterdayErrors, true, settings.isAdvancedEnabled());
            updateForeground(true, false);
        }
        if (needMasterkey) {
            Notifier.getInstance(getApplicationContext(), this).showMasterPasswordNotification();
        }
        return results;
    }

    public List<Job> getActiveJobs() {
        return jobManager.getActiveJobs();
    }

    public List<Job> getAllJobs() {
        return jobManager.getAllJobs();
    }

    public List<Job> getJobsCopy() {
        return jobManager.copyAllJobs();
    }

    @Override
    public Job findJobByUuid(String guid) {
        return jobManager.findJobByUuid(guid);
    }

    @Override
    public Job findJobById(int jobId) {
        return jobManager.findJobById(jobId);
    }

    public void updateForeground(boolean fromJob, boolean onCreate) {
        // Only the start-command call on API 26+ keeps the notice regardless of work.
        final boolean background = onCreate && Build.VERSION.SDK_INT >= 26;
        // The notice is removed when the persistent notification is off, or when there are no
        // executor tasks and no due checks. Example: setting on, no tasks, nothing due →
        // stopForeground if it is shown.
        if (!settings.isPersistentNotification() || (!background && terminatingExecutor.countTasks() <= 0 && !hasChecksDue())) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
                logStatus("Removing foreground icon.");
                return;
            }
            return;
        }
        // fromJob rebuilds the notice even when it is already shown, so the counts it displays
        // stay current.
        if (!foreground || fromJob) {
            startForegroundNotice();
        }
    }

    public final void startForegroundNotice() {
        // The notice shows yesterday's check and change counts. When startForeground throws, the
        // same builder is posted as a plain notification and, on API 23+, the battery-optimization
        // state is logged with the error.
        NotificationCompat.Builder builder = Notifier.createPersistentNotification(getApplicationContext(), settings.getYesterdayChecks(), settings.getYesterdayChanges());
        try {
            startForeground(100106, builder.build());
            foreground = true;
        } catch (Exception ex) {
            Notifier.showBatteryOptimizedNotification(this, builder);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= 23) {
                String msg = "Whitelisted: " + pm.isIgnoringBatteryOptimizations(getPackageName()) + ": " + ex.getMessage();
                Logger2.logError(202211291217L, msg, new IllegalStateException(msg));
            }
        }
    }

    /**
     * Records the result in the manager, then asks for a condition query when one of the job's
     * queries changed state.
     */
    public void onJobResult(Snapshot result) {
        Job job = findJobById(result.getJobId());
        jobManager.onJobFinished(job, result);
        if (triggerTaskerQueries(job, null)) {
            QueryManager.requestConditionQuery(getApplicationContext());
        }
    }

    public Collection<Job> getJobsByIds(int... ids) {
        return jobManager.getJobs(ids);
    }

    public ServiceState getServiceState() {
        // A disabled service wins over every network state.
        if (!settings.isServiceEnabled()) {
            return ServiceState.DISABLED_SERVICE;
        }
        JobManager.ConnectionType connection = jobManager.getConnection();
        // Metered WiFi without background permission is handled as plain WIFI.
        if (connection == JobManager.ConnectionType.WIFI_METERED && !settings.isBackgroundAllowed()) {
            connection = JobManager.ConnectionType.WIFI;
        }
        // connection must be non-null: a null enum in this switch throws NullPointerException, and
        // updateSchedule fills it in when it is null.
        switch (connection) {
            case WIFI:
                // A frequency of -2 counts as disabled for that network type, as does a cleared
                // service bit.
                if (!settings.isServiceBit1Set() || settings.getWifiFrequency() == -2) {
                    return ServiceState.DISABLED_WIFI;
                }
                // Only the captive and offline states change the result; other failure states fall
                // through to the quiet-time test.
                if (connectivity.getFailureReason(false) != null) {
                    ConnectivityChecker.ConnectivityState state = connectivity.getState();
                    if (state == ConnectivityChecker.ConnectivityState.WIFI_CHECK_IN) {
                        return ServiceState.CAPTIVE_WIFI;
                    }
                    if (state == ConnectivityChecker.ConnectivityState.OFFLINE) {
                        return ServiceState.OFFLINE;
                    }
                }
                if (settings.getQuietTime().isActive()) {
                    return ServiceState.SILENT_TIME;
                }
                return ServiceState.RUNNING;
            case ROAMING:
                // When roaming is allowed, execution falls through into the mobile checks below.
                if (!settings.isServiceBit4Set()) {
                    return ServiceState.DISABLED_ROAMING;
                }
                // roaming allowed: continue with the mobile data checks
            case WIFI_METERED:
            case MOBILE:
                boolean mobileDataEnabled;
                if (settings.isServiceBit2Set() && settings.getMobileFrequency() != -2) {
                    mobileDataEnabled = true;
                } else {
                    mobileDataEnabled = false;
                }
                // With mobile checks off, metered WiFi reports its own disabled state so the UI
                // can tell it apart from mobile data.
                if (!mobileDataEnabled) {
                    if (connection == JobManager.ConnectionType.WIFI_METERED) {
                        return ServiceState.DISABLED_WIFI_METERED;
                    }
                    return ServiceState.DISABLED_MOBILE_DATA;
                } else if (settings.getQuietTime().isActive()) {
                    return ServiceState.SILENT_TIME;
                } else {
                    return ServiceState.RUNNING;
                }
            case OFFLINE:
                return ServiceState.OFFLINE;
            default:
                // Reached only by a ConnectionType value without a case here.
                throw new Error("unknown connection: " + connection);
        }
    }

    public final QueryManager getTaskerManager() {
        return getMainApp().getTaskerHelper();
    }

    public final void registerJob(Job job) {
        getTaskerManager().addJob(job);
        notifyJobChanged(job);
    }

    public final void notifyJobsUpdated() {
        QueryManager.requestConditionQuery(getApplicationContext());
        refreshAfterChange();
        broadcastUpdate();
    }

    /**
     * The job is ignored; every change triggers the same global refresh.
     */
    public void notifyJobChanged(Job job) {
        notifyJobsUpdated();
    }

    /**
     * Both receivers are unregistered in onDestroy, so this must run once per created service.
     */
    public final void registerReceivers() {
        IntentFilter filter = new IntentFilter("me.weltevo.preferences_updated");
        LocalBroadcastManager.getInstance(this).registerReceiver(prefsReceiver, filter);
        filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, filter);
    }

    public BroadcastReceiver prefsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("me.weltevo.preferences_updated".equals(intent.getAction())) {
                markActivity();
                onPreferencesChanged();
            }
        }
    };

    /**
     * The checker always gets the new state, but the manager update, broadcast and log happen, and
     * true is returned, only when the type actually changed.
     */
    public final boolean updateNetworkState(JobManager.ConnectionType newConnection) {
        connectivity.setNetworkState(newConnection);
        if (jobManager.getConnection() != newConnection) {
            jobManager.setConnection(newConnection);
            Intent intent = new Intent("me.weltevo.service_running_updated");
            intent.putExtra("network", newConnection);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            logStatus("network: " + newConnection);
            return true;
        }
        return false;
    }

    /**
     * No network, or one that is not connected, gives OFFLINE and returns early, without the
     * ComponentSetup step. Mobile gives ROAMING or MOBILE, and any other network type gives WIFI
     * or WIFI_METERED by its metered flag, so a non-mobile link counts as WiFi.
     */
    public final boolean updateNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService("connectivity");
        NetworkInfo activeInfo = manager.getActiveNetworkInfo();
        JobManager.ConnectionType newConnection;
        if (activeInfo == null || !activeInfo.isConnected()) {
            boolean wasUpdated = updateNetworkState(JobManager.ConnectionType.OFFLINE);
            if (getTaskerManager().isAvailable()) {
                QueryManager.requestConditionQuery(getApplicationContext());
            }
            updateThreadPriority();
            return wasUpdated;
        } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            if (activeInfo.isRoaming()) {
                newConnection = JobManager.ConnectionType.ROAMING;
            } else {
                newConnection = JobManager.ConnectionType.MOBILE;
            }
        } else if (!manager.isActiveNetworkMetered()) {
            newConnection = JobManager.ConnectionType.WIFI;
        } else {
            newConnection = JobManager.ConnectionType.WIFI_METERED;
        }

        boolean wasUpdated = updateNetworkState(newConnection);
        updateThreadPriority();
        ComponentSetup.applyComponentState(false);
        if (getTaskerManager().isAvailable()) {
            QueryManager.requestConditionQuery(getApplicationContext());
        }
        return wasUpdated;
    }

    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                // Rescheduling happens only when the connection type changed.
                if (updateNetworkState()) {
                    updateSchedule(false);
                }
            }
        }
    };

    public Collection<HtmlForm.FormField> getMacroFields(Job job) throws MacroRepository.MacroException {
        return jobManager.getMacros(job);
    }

    public void onPreferencesChanged() {
        // Settings are applied first, so the reschedule inside refreshAfterChange sees the new
        // limits.
        applySettings();
        logStatus("preferences changed -> reschedule");
        jobManager.setActivePeriod(settings.getQuietTime());
        refreshAfterChange();
        // The field is read into a local so the null check and the thread-count refresh use the
        // same checker.
        AlertChecker checker = alertChecker;
        if (checker != null) {
            checker.refreshThreadCount();
            alertChecker.setPoolFlag(settings.isSameHostConcurrent());
            updateThreadPriority();
        }
        jobManager.getJobQueue().setMaxConcurrent(settings.getSimultaneousChecks());
    }

    public final void updateThreadPriority() {
        // On unmetered WiFi the checker's own priority is applied; elsewhere priority 1 is set
        // only when mobile concurrency is off, and otherwise the current priority is left alone.
        if (alertChecker != null) {
            if (jobManager.getConnection() == JobManager.ConnectionType.WIFI) {
                alertChecker.applyThreadPriority();
            } else if (!settings.isMobileConcurrent()) {
                alertChecker.setThreadPriority(1);
            }
        }
    }

    public final void refreshAfterChange() {
        // Reschedules, re-checks the foreground notice, and arms the scheduler's backup when any
        // job can run.
        updateSchedule(false);
        updateForeground(false, false);
        if (jobManager.hasRunnableJobs()) {
            scheduler.scheduleBackup();
        }
    }

    public void setJobDelay(Job job, long delayMs) {
        jobManager.setDelay(job, delayMs);
    }

    public void setRecording(boolean value) {
        // Starting a recording adds an eight-minute "recording" entry, which keeps the service
        // alive and makes queued real-browser jobs release; recordingPending makes the first run
        // after recording ends clean up the checker.
        if (value) {
            recordingPending = true;
            throttle.put("recording", 480000L);
            if (alertChecker != null) {
                alertChecker.setLowPriority(true);
            }
        } else {
            throttle.remove("recording");
            if (alertChecker != null) {
                alertChecker.setLowPriority(false);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound.set(false);

        System.out.println("service on unbind");
        logStatus("on Unbind----");
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The latest start id becomes currentCheckId, so only the task started by this command may
        // stop the service.
        currentCheckId.set(startId);
        updateForeground(false, true);
        int caller;
        if (intent != null) {
            caller = intent.getIntExtra("caller", -1);
        } else {
            caller = -1;
        }
        logStatus("---- START: onStartCommand: " + caller);
        boolean retainIntent = false;
        // A null intent gives caller -1 and so the default branch, which starts checks.
        switch (caller) {
            case 7:
                try {
                    runTaskerUpdate();
                } catch (Throwable e) {
                    Logger2.logError(28992352859L, "update-tasker", e);
                }
                break;
            case 8:
                // The break sits inside try and catch, so a failing query is only logged and
                // control never falls into the next case.
                try {
                    QueryTarget mTarget = (QueryTarget) intent.getSerializableExtra("tqt");
                    handleTaskerQuery(mTarget, intent, startId);
                    break;
                } catch (Throwable e) {
                    Logger2.logError(892852389L, "handle-tasker", e);
                    break;
                }
            case 9:
                Collection<Job> getJobs = getJobsFromIntent(intent);
                disableJobs(getJobs);
                break;
            case 11:
                // Mutes error notifications for each listed job, saves it and shows one toast per
                // job.
                Collection<Job> backupJobs = getJobsFromIntent(intent);
                String errors_muted = getString(R.string.notification_action_errors_muted);
                notifier.removeProblemJobs(backupJobs);
                for (Job job : backupJobs) {
                    job.setNotificationOnError(false);
                    reschedule(job);
                    String msg = MessageFormat.format(errors_muted, job.getName());
                    showToast(msg);
                }
                broadcastUpdate();
                break;
            case 13:
                runSyncCheck();
                break;
            case 14:
                String jsonMatcher = intent.getStringExtra("alert-selector");
                JobSelector selector = JobSelector.fromJson(jsonMatcher);
                Collection<Job> checkJobs = getMatchingJobs(selector);
                String toast = null;
                // One job gets a toast with its name, any other count a toast with the number.
                // Mode 2 is used as the priority for these checks.
                if (checkJobs.size() == 1) {
                    toast = MessageFormat.format(
                            getString(R.string.action_checking_alert),
                            checkJobs.iterator().next().getName());
                } else {
                    toast = MessageFormat.format(
                            getString(R.string.action_checking_alerts),
                            checkJobs.size());
                }
                showToast(toast);
                CheckTask t = new CheckTask(selector, intent, startId, true);
                t.setMode(2);
                executeTask(t);
                break;
            case 15:
                String jsonMatcher2 = intent.getStringExtra("alert-selector");
                JobSelector selector2 = JobSelector.fromJson(jsonMatcher2);
                Collection<Job> toggleJobs = getMatchingJobs(selector2);
                // Majority vote: each deactivated job counts −1, each active job +1. Example: two
                // deactivated and one active → −1, so all are enabled; a tie of 0 disables all.
                int topMatchers = 0;
                for (Job job : toggleJobs) {
                    if (job.getDeactivated()) {
                        topMatchers--;
                    } else {
                        topMatchers++;
                    }
                }
                if (topMatchers < 0) {
                    enableJobs(toggleJobs);
                } else {
                    disableJobs(toggleJobs);
                }
                break;
            case 16:
                // Toggles the whole service; the notification toggle on getMainApp runs the other
                // way from the service state.
                String toggleMsg;
                if (!settings.isServiceEnabled()) {
                    settings.enableService();
                    updateSchedule(false);
                    getMainApp().disableNotifications();
                    toggleMsg = "Web Alert is now active.";
                } else {
                    settings.disableService("shortcut");
                    getMainApp().enableNotifications();
                    toggleMsg = getString(R.string.action_disabled_service);
                }
                showToast(toggleMsg);
                refreshAfterChange();
                break;
            case 19:
                settings.disableService("service notification");
                getMainApp().enableNotifications();
                showToast(getString(R.string.action_disabled_service));
                break;
            case 20:
                // Marks each job's latest version as seen; jobs without any version only have
                // their change notification cancelled.
                Collection<Job> getJobs2 = getJobsFromIntent(intent);
                for (Job job : getJobs2) {
                    Snapshot result = jobResults.loadLatestForJob(job.getId());
                    if (result != null) {
                        onVersionChanged(job, result.getId());
                    } else {
                        notifier.cancelChange(job);
                    }
                }
                broadcastUpdate();
                break;
            case 21:
                // Like case 11, but for the unreachable notification.
                Collection<Job> backupJobs2 = getJobsFromIntent(intent);
                String errors_muted2 = getString(R.string.notification_action_errors_muted);
                for (Job job : backupJobs2) {
                    job.setNotificationOnUnreachable(false);
                    notifier.cancelUnreachable(job);
                    reschedule(job);
                    String msg = MessageFormat.format(errors_muted2, job.getName());
                    showToast(msg);
                }
                broadcastUpdate();
                break;
            default:
                handleStartCommand(intent, startId);
                // Only the default branch asks for redelivery, and only when the intent carried
                // key bytes, so that a restart gets them back.
                retainIntent = intent != null && intent.getByteArrayExtra("s") != null;
                break;
        }

        updateForeground(false, false);
        // With nothing due, Android is told not to restart the service; otherwise it restarts it,
        // redelivering the intent when the key bytes must be kept.
        if (!hasChecksDue()) {
            logStatus("START_NOT_STICKY");
            return START_NOT_STICKY;
        }
        if (retainIntent) {
            return START_REDELIVER_INTENT;
        }
        return START_STICKY;
    }

    public final Collection<Job> getJobsFromIntent(Intent intent) {
        // Job ids come as an int array in the "job" extra.
        int[] ids = intent.getIntArrayExtra("job");
        return getJobsByIds(ids);
    }

    public final Collection<Job> getMatchingJobs(IJobMatcher matcher) {
        // A null matcher means active jobs only; a matcher is applied to every job, deactivated
        // ones included.
        if (matcher == null) {
            return jobManager.copyActiveJobs();
        }
        Collection<Job> matching = new ArrayList<>();
        for (Job job : jobManager.copyAllJobs()) {
            if (matcher.matches2(job)) {
                matching.add(job);
            }
        }
        return matching;
    }

    @Override
    public void onDestroy() {
        String msg = "onDestroy after " + (SystemClock.elapsedRealtime() - this.startTime) + " ms running";
        logStatus(msg);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(prefsReceiver);
        unregisterReceiver(connectivityReceiver);
        ((ExecutorService) executor).shutdown();
        super.onDestroy();
    }

    public final boolean shouldShutdown() {
        // A live throttle entry always keeps the service; once shuttingDown is set, every later
        // call with no entry returns true.
        if (throttle.hasEntries()) {
            return false;
        }
        if (shuttingDown.get()) {
            return true;
        }
        final int mb = memoryMb();
        final boolean happenedToBeHigh = isMemoryHigh();
        logStatus("native heap = " + mb + " MB  => shutdown: " + happenedToBeHigh);

        // High memory sets shuttingDown at once, which stops new checks, but returns false while
        // checks run. Example: 320 MB with one active check → false now, true on the next call
        // when no entry is live.
        if (happenedToBeHigh) {
            shuttingDown.set(true);
            if (activeChecks.get() > 0) {
                return false;
            }
        }
        return happenedToBeHigh;
    }

    public final int memoryMb() {
        // Native heap bytes → MB, plus other PSS, which is in KB. Example: 200 MB native and
        // 150000 KB other PSS → 200 + 146 = 346.
        int mb = (int) (Debug.getNativeHeapAllocatedSize() / 1024 / 1024);
        Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);
        mb += mi.otherPss / 1024;
        return mb;
    }

    public final void logStatus(String msg) {
        scheduler.log(msg);
    }

    public final void startChecks(Intent intent, Integer requestId) {
        // Key bytes from the intent unlock a locked key store and are handed to the scheduler for
        // later alarms.
        scheduler.setLastRetryTime(System.currentTimeMillis());
        if (intent != null) {
            byte[] key = intent.getByteArrayExtra("s");
            if (key != null) {
                if (!keyStore.isUnlocked()) {
                    keyStore.setKeyBytes(key);
                }
                scheduler.setExtraPayload(key);
            }
        }
        updateNetworkState();
        // When nothing is due, the scheduler is told and no task is queued.
        if (!hasChecksDue()) {
            logStatus("Checks disabled or nothing to check.");
            scheduler.onServiceDisabled();
            return;
        }
        scheduler.scheduleBackup();
        // The backup is scheduled before this cap, so a dropped third request still keeps the
        // backup; the two queued tasks cover it.
        synchronized (queuedChecks) {
            if (queuedChecks.size() >= 2) {
                return;
            }
            queuedChecks.add(requestId);
        }
        executeTask(new CheckTask(true, intent, requestId, false));
    }

    public final void cleanupOldData() {
        // now is two hours before the present, so the cleanup runs at most once per two hours.
        final long lastRun = settings.getVersionsPurgedTime();
        final long now = System.currentTimeMillis() - 2 * 60 * 60 * 1000L;

        if (lastRun > now) {
            return;
        }

        // Another 22 hours back, 24 hours in all: export files older than this are deleted.
        final long min_age = now - 22 * 60 * 60 * 1000L;
        final int keepVersions = settings.getHistoryRetentionDays();
        // A negative retention skips version pruning and the purge of jobs that were deleted more
        // than seven days ago, whose cached icons are removed as well.
        if (keepVersions >= 0) {
            int count = jobResults.deleteOldVersions(keepVersions, getKeepAllHistoryJobs());
            if (count > 0) {
                new StringBuilder().append("Removed ").append(count).append(" old versions that ").append("were older than ").append(keepVersions).append(" days.");
            }

            final long cut = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L;
            List<Integer> icons = jobStore.deleteDeletedBefore(cut, jobResults);
            if (!icons.isEmpty()) {
                IconCache cache = IconCache.getInstance(this);
                for (Integer id : icons) {
                    cache.deleteIcon(id);
                }
            }
        }

        // Logs are kept for the retention days when these are 0–7, else for 7. Example: 3 → 3, 30
        // → 7, −1 → 7.
        int logKeepDays = keepVersions >= 0 && keepVersions <= 7 ? keepVersions : 7;
        int deleted = logBridge.deleteOlderThan(logKeepDays);
        if (deleted > 0) {
            new StringBuilder().append("Removed ").append(deleted).append(" old log entries that ").append("were older than ").append(logKeepDays).append(" days.");
        }

        deleteOldFiles(min_age);
        // Written only at the end, so a run that throws is retried on the next check.
        settings.setVersionsPurgedTime(System.currentTimeMillis());
        notifier.cleanupChannels(settings);
    }

    public final Collection<Job> getKeepAllHistoryJobs() {
        Collection<Job> result = new ArrayList<Job>();
        for (Job job : getAllJobs()) {
            if (job.getKeepAllHistory()) {
                result.add(job);
            }
        }
        return result;
    }

    public final void showToast(final String message) {
        // Toasts must be shown from the main thread; this is called from worker threads.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, 1).show();
            }
        }, 0L);
    }

    public final boolean triggerTasker(Job job, Snapshot jobResult) {
        QueryManager tasker = getTaskerManager();
        final Collection<Query> queries = tasker.getQueriesForJob(job);

        if (queries == null || queries.isEmpty()) {
            return false;
        }

        boolean changed = false;

        // Without a given snapshot, the latest stored one is used; with none, every query is
        // evaluated as not found, with version id −1.
        final Snapshot lastResult = jobResult == null ? jobResults.loadLatestForJob(job.getId()) : jobResult;
        final int versionId = lastResult != null ? lastResult.getId() : -1;
        for (final Query query : queries) {
            boolean updated = lastResult == null ? false : query.find2(lastResult.getText());
            // The |= operator lets every query update its state even after one has reported a
            // change.
            changed |= tasker.updateConditionState(job, versionId, query, updated);
        }
        return changed;
    }

    public final void handleTaskerQuery(QueryTarget t, final Intent intent1, int startId) {
        // A null target returns without sending any reply.
        if (t == null) {
            return;
        }
        final int event = t.getSubscriptionType();

        // 500 runs checks, and its reply is sent from the callback once they finish, hence the
        // early return; a missing matcher becomes matchAll(false).
        if (event == 500) {
            IJobMatcher matcher = t.getJobMatcher();
            if (matcher == null) {
                matcher = JobSelector.matchAll(false);
            }
            updateNetworkState();
            ExecutionEnv env = new ExecutionEnv();
            env.setParamSettings(t.getArguments());
            final Intent intent = intent1;
            final QueryTarget target = t;
            ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onResults(Collection<JobResult> results) {
                    final Intent fintent = intent.getParcelableExtra("fintent");
                    Bundle bundle = new Bundle();
                    int id = -1;
                    // Each result adds its extras to one bundle; the text and version id describe
                    // only the job of the last result, and the text is truncated to
                    // CryptoUtils.MAX_STORED_TEXT.
                    if (results != null) {
                        for (JobResult result : results) {
                            ConditionQueryReceiver.putJobExtras(bundle, target, result);
                            id = result.getJob().getId();
                        }
                    }
                    if (id != -1) {
                        Snapshot jobResult = jobResults.loadLatestForJob(id);
                        if (jobResult != null) {
                            if (target.isTextSelected() && jobResult.getText() != null) {
                                bundle.putString("%watext", StringUtils.truncate(jobResult.getText(), CryptoUtils.MAX_STORED_TEXT));
                            }
                            bundle.putString("%waversionid", String.valueOf(jobResult.getId()));
                        }
                    }
                    TaskerSender.TaskerResultSender.send(getApplicationContext(), fintent, -1, bundle);
                }
            };
            CheckTask task = new CheckTask(matcher, intent, startId, true);
            task.setMode(1);
            executeTask(task.setCallback(resultCallback).setEnv(env));
            return;
        }
        // 501 enables and 502 disables matching jobs; jobs already in the target state are left
        // alone.
        if (event == 501 || event == 502) {
            for (Job job : getMatchingJobs(t.getJobMatcher())) {
                if (job.getDeactivated() && event == 501) {
                    job.setDeactivated(false);
                    reschedule(job);
                    notifyJobChanged(job);
                } else if (!job.getDeactivated() && event == 502) {
                    job.setDeactivated(true);
                    reschedule(job);
                    saveJobChange(job);
                }
            }
        } else if (event == 505 || event == 506) {
            // 505 turns new-message notifications on and 506 turns them off, each only when the
            // setting differs.
            boolean notificationsOn = settings.isNewMessageNotifications();
            if (!notificationsOn && event == 505) {
                settings.setNewMessageNotifications(true);
            }
            if (notificationsOn && event == 506) {
                settings.setNewMessageNotifications(false);
            }
        } else if (event == 503) {
            settings.enableService();
            refreshAfterChange();
        } else if (event == 504) {
            settings.disableService("Tasker");
            refreshAfterChange();
        } else if (TrackerAttributes.isErrorCase(event) && t.getActionValue() instanceof Integer) {
            int max = (Integer) t.getActionValue();
            if (event == 507) {
                settings.setWifiFrequency(max);
                updateSchedule(false);
            } else if (event == 508) {
                settings.setMobileFrequency(max);
                updateSchedule(false);
            } else if (event == 509) {
                for (Job job : getMatchingJobs(t.getJobMatcher())) {
                    if (job.getFrequencyWifi() != max) {
                        job.setFrequencyWifi(max);
                        reschedule(job);
                    }
                }
            } else if (event == 510) {
                for (Job job : getMatchingJobs(t.getJobMatcher())) {
                    if (job.getFrequencyMobile() != max) {
                        job.setFrequencyMobile(max);
                        reschedule(job);
                    }
                }
            }
        }
        // Every event except 500 replies at once with an empty bundle.
        Intent fintent1 = intent1.getParcelableExtra("fintent");
        Bundle bundle = new Bundle();
        TaskerSender.TaskerResultSender.send(getApplicationContext(), fintent1, -1, bundle);
    }

    public final void notifyTasker(Job job, Job.CheckResult chr, DiffJobResult history, JobResult jobResult) {
        QueryManager tasker = getTaskerManager();

        // Every result is recorded; condition events and query re-evaluation happen only for new
        // or changed content.
        tasker.addStateEvent(jobResult);

        // Events become active only for no-internet or WiFi check-in results.
        tasker.updateEventsActive(chr == Job.CheckResult.NoInternet
                || chr == Job.CheckResult.WiFiCheckIn);

        if (history != null && (chr == Job.CheckResult.ContentChanged || chr == Job.CheckResult.New)) {
            tasker.addConditionEvent(history);
            triggerTaskerQueries(job, history.getSnapshot());
        }

        QueryManager.startActivities(getApplicationContext());
    }

    public int getChangeCount() {
        return jobManager.getChangeCount();
    }

    /**
     * Waits until a check that is picking its trackers under the job manager's lock is done, so a
     * screen reads the trackers after it.
     */
    public void sync() {
        synchronized (jobManager) {
        }
    }

    /**
     * The recycle-bin deadline and pending state are cleared and shortcuts restored (API 25+) before saving.
     */
    public void resumeJobs(Collection<Job> jobs) {
        for (Job job : jobs) {
            // Clearing the deadline brings the job back into checks, since runMatchingChecks skips
            // jobs that have one.
            job.setDeadline(null);
            job.setPending(false);
            getTaskerManager().addJob(job);
            if (Build.VERSION.SDK_INT >= 25) {
                getMainApp().getNotificationHelper().restoreShortcut(job.getGuid().toString());
            }
        }
        saveJobs(jobs);
        notifyJobsUpdated();
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    public void checkJobNow(Job job) {
        // Without a view the check runs at priority 3 and without the "foreground-check" entry.
        ProgressReporter progressReporter = new ProgressReporter(job);
        executeTask(new JobCheckTask(job, null, progressReporter));
        getMainApp().getNotificationHelper().reportShortcutUsed(job);
    }

    public final void runTaskerUpdate() {
        boolean jobs = false;
        // Re-evaluates the queries of every job against its latest version and requests one
        // condition query at the end when any changed.
        for (Job job : jobManager.copyAllJobs()) {
            jobs |= triggerTaskerQueries(job, null);
        }
        if (jobs) {
            QueryManager.requestConditionQuery(getApplicationContext());
        }
    }

    public final boolean triggerTaskerQueries(Job job, Snapshot jobResult) {
        // Any Throwable counts as no change, so a failing query manager never breaks a check.
        try {
            return triggerTasker(job, jobResult);
        } catch (Throwable e) {
            Logger2.logError(1862986293L, "tasker-ccs", e);
            return false;
        }
    }

    public final void deleteOldFiles(long maxDate) {
        // listFiles returns null when the directory is missing; files whose delete fails are left
        // as they are.
        try {
            File dir = AppLinks.getExportDir(this);
            File files[] = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.lastModified() < maxDate) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            Logger2.logError(202210292118L, "old-exports", e);
        }
    }

    public Job copyJob(Job job) throws MacroRepository.MacroException {
        // The copy gets the page cache entry keyed by the source job's id, the icon and the alert
        // tone before it is registered.
        Job newJob = jobManager.duplicateJob(job);
        String page = pageCache.get(String.valueOf(job.getId()));
        if (page != null) {
            pageCache.put(String.valueOf(newJob.getId()), page, System.currentTimeMillis());
        }

        IconCache icons = IconCache.getInstance(getApplicationContext());
        byte[] image = icons.readIconBytes(job);
        if (image != null) {
            icons.saveIcon(newJob, image);
        }
        Uri sound = settings.getAlertTone(job);
        if (sound != null) {
            settings.setAlertTone(newJob, sound.toString());
        }

        registerJob(newJob);
        return newJob;
    }

    public final void handleStartCommand(final Intent intent, final Integer checkId) {
        // The posted update sets timeBlocked for later calls; this call reads the flag before that
        // update runs.
        AppConfig.post(new Runnable() {
            @Override
            public void run() {
                updateTimeBlock(intent, checkId);
            }
        });
        if (timeBlocked) {
            startChecks(intent, checkId);
        }
    }

    public final void enableJobs(Collection<Job> get) {
        // The toast names the job when there is only one, otherwise it gives "N alerts" through
        // describeJobs.
        String mEnableMsg = getString(R.string.notification_action_enabled);
        for (Job job : get) {
            job.setDeactivated(false);
        }
        saveJobs(get);
        notifier.updateBadgeCount();
        if (!get.isEmpty()) {
            notifyJobsUpdated();
        }

        String msg = MessageFormat.format(mEnableMsg, describeJobs(get));
        showToast(msg);
    }

    public final void disableJobs(Collection<Job> get) {
        Collection<Integer> ids = JobSelector.collectIds(get);
        String mDisableMsg = getString(R.string.notification_action_disabled);
        // Unseen changes and problem entries are removed for all jobs before each job is
        // deactivated and saved.
        UnseenChangesStore unseen = getUnseenStore();
        unseen.removeJobs(ids);

        notifier.removeProblemJobs(get);
        for (Job job : get) {
            job.setDeactivated(true);
            reschedule(job);
            saveJobChange(job);
        }

        String msg = MessageFormat.format(mDisableMsg, describeJobs(get));
        showToast(msg);
    }

    public List<Job> getFinishedJobs() {
        return jobManager.copyFinishedJobs();
    }

    public JobListener getJobResults() {
        return jobResults;
    }

    /** Deletes the tracker's versions but the one taken at keepTime and the protected ones. */
    public void deleteOtherVersions(Job job, long keepTime) {
        // A version is deleted only when it loads, its time differs from keepTime and isDeleted()
        // is false.
        for (Integer id : jobResults.listVersionIds(job.getId())) {
            Snapshot version = jobResults.loadVersion(id);
            if (version != null && version.getTime() != keepTime && !version.isDeleted())
                jobResults.deleteVersion(id);
        }
    }

    public LogStore getLogStore() {
        return dbHelper.getLogStore();
    }

    public MacroRepository getMacroRepo() {
        return macroRepo;
    }

    public KeyStore2 getKeyStore() {
        return keyStore;
    }

    public FilterStore getFilterStore() {
        return filterStore;
    }

    public void onUnlocked() {
        // The key bytes are copied into pendingState so that later starts can pass them on, and
        // the reschedule runs with onUnlocked true.
        jobManager.resetMasterkeyWaits();
        pendingState = keyStore.getKeyBytes();
        notifier.cancelMasterPasswordNotification();
        updateSchedule(true);
    }

    public final File getExportDirectory() {
        // Created with mkdirs on each call; ExportTask moves finished exports here when no target
        // Uri is given.
        File base = getExternalFilesDir(null);
        File dir = new File(base, "exports");
        dir.mkdirs();
        return dir;
    }

    public final void applySettings() {
        // −2 is passed as the limit when checks on that network type are turned off.
        if (settings.isServiceBit1Set()) {
            jobManager.setMaxQueued(settings.getWifiFrequency());
        } else {
            logStatus("Disabled in WiFi");
            jobManager.setMaxQueued(-2);
        }
        boolean mobileNetworkEnabled = settings.isServiceBit2Set();
        JobQueue<Job> runner = jobManager.getJobQueue();
        runner.setMobileBlocked(!mobileNetworkEnabled);
        runner.setPaused(!settings.isServiceEnabled());
        if (mobileNetworkEnabled) {
            jobManager.setMaxRunning(settings.getMobileFrequency());
            runner.setRoamingBlocked(!settings.isServiceBit4Set());
        } else {
            jobManager.setMaxRunning(-2);
        }
    }

    public boolean updateSchedule(boolean onUnlocked) {
        // Runs under the scheduler's lock so that concurrent reschedules do not interleave.
        synchronized (scheduler.getLock()) {
            if (jobManager.getConnection() == null) {
                updateNetworkState();
            }
            // onServiceDisabled is called here when nothing can run, and again below when
            // scheduleNext reports nothing running.
            if (!settings.isServiceEnabled() || !jobManager.hasRunnableJobs()) {
                scheduler.onServiceDisabled();
            }
            applySettings();
            // An unlocked password-protected key store refreshes pendingState, so alarms carry the
            // current key bytes.
            if (keyStore.isPasswordProtected() && keyStore.isUnlocked()) {
                pendingState = keyStore.getKeyBytes();
            }
            byte[] state = pendingState;
            if (state != null) {
                scheduler.setExtraPayload(state);
            }
            // Above 240 MB the scheduler is told to delay alarms.
            scheduler.setDelayAlarms(memoryMb() > 240);
            scheduler.scheduleAll();
            boolean hasRunning = scheduler.scheduleNext(onUnlocked);
            if (!hasRunning) {
                scheduler.onServiceDisabled();
            }
            broadcastUpdate();
            // The return value becomes CheckTask.serviceActive and decides whether the task tries
            // to stop the service.
            return hasRunning;
        }
    }

    public final JobResult runJob(Job job, WebView webView, DiffListener listener, ExecutionEnv env) {
        // Adds the job to runningJobs for the length of the check, so cancelCheck and
        // checkJobWithView can mark it pending.
        jobManager.touch();
        synchronized (runningJobs) {
            runningJobs.add(job);
        }

        broadcastUpdate();

        // Real-browser jobs and runs with a view use WebView fetching with caching on.
        final boolean artificalWebView = job.getRealWebBrowser() || webView != null;
        final WebSession sessions;
        AppContext context;
        // The factory is shared, so its configuration and session creation happen together under
        // webSessionLock.
        synchronized (webSessionLock) {
            if (sessionFactory == null) {
                sessionFactory = new WebSessionFactory(getApplicationContext());
            }
            sessionFactory.setCacheEnabled(artificalWebView);
            if (webView != null) {
                sessionFactory.setWebView(webView);
            } else {
                // important: don't leak memory!
                sessionFactory.setWebView(null);
            }
            JobLogActivity.DefaultLogFormatter formatter = new JobLogActivity.DefaultLogFormatter(this);
            context = new AppContext(logBridge, job, formatter);
            sessions = sessionFactory.createSession(context);
        }
        PageChecker checker = jobManager.startJob(sessions, job, listener, env, context);

        synchronized (runningJobs) {
            runningJobs.remove(job);
        }
        // Ends the toast batch that checkJobWithView set for this job.
        if (job.getId() == logBridge.getCurrentBatch()) {
            logBridge.setCurrentBatch(-1);
        }
        // No checker means no result; the job is already out of runningJobs.
        if (checker == null) {
            return null;
        }
        // A page from a real-browser job without a caller view keeps its session only when it is
        // closed and the factory can reuse its WebView.
        if (artificalWebView && webView == null) {
            WebViewPage page = (WebViewPage) checker.getFetcher();
            if (!(page.isClosed() && sessionFactory.canReuse(page.getWebViewInstance(), page.isLoaded()))) {
                page.clearSession();
            }
        }

        Job.CheckResult chr = job.getLastCheckResult();
        DiffJobResult history = checker.getHistory();
        JobResult jobResult = checker.getResult();
        // Changes are recorded as unseen and notified; a master-key need shows the password
        // notification; other errors add a problem entry only when error notifications are on and
        // the error repeats.
        if (chr == Job.CheckResult.ContentChanged) {
            UnseenChangesStore unseen = getUnseenStore();
            unseen.recordChange(history);
            notifier.showChangeNotification(history, unseen);
        } else if (chr == Job.CheckResult.MasterkeyRequired) {
            notifier.showMasterPasswordNotification();
        } else if (job.getNotificationOnError() && chr.getError() && job.hasRepeatedError()) {
            notifier.addProblemJob(job);
        }
        if (job.getNotificationOnUnreachable() && job.isRepetitionReached(settings.getSimultaneousChecks())) {
            notifier.notifyUnreachable(jobResult);
        }

        // A successful check clears the problem entry and stores the icon bytes fetched by the
        // session.
        if (!chr.getError()) {
            notifier.removeProblemJob(job);
            if (sessions.getBytes() != null) {
                IconCache cache = IconCache.getInstance(getApplicationContext());
                cache.persistIcon(job, sessions.getBytes());
            }
        }

        try {
            notifyTasker(job, chr, history, jobResult);
        } catch (Throwable e1) {
            Logger2.logError(185285279L, "tasker-on-executed", e1);
        }
        // onExecuted runs even when the query update throws, since that Throwable is caught above.
        jobManager.getJobQueue().onExecuted(job);
        broadcastUpdate();

        // The webhook fires only for changed content on jobs without a deadline, when webhooks are
        // on and the config's alert selector matches the job.
        if (chr == Job.CheckResult.ContentChanged && !job.hasDeadline()) {
            if (settings.isWebhooksEnabled()) {
                WebhookConfig config = settings.getWebhookConfig();
                if (config != null && config.getAlerts().matches2(job)) {
                    WebhookRequest request = PayloadBuilder.buildPayload(config, history);
                    httpSender.send(request, response -> reportWebhookFailure(response));
                }
            }
            if (settings.isDefaultMode()) {
                job.getNotificationOnChange();
            }
        }
        // A loaded page resets the WebView counter, and an unreachable page adds to it.
        if (artificalWebView && checker.getFetcher() != null) {
            final UsageTracker analytics = UsageTracker.getInstance(this);
            if (checker.getFetcher().isLoaded()) {
                analytics.resetWebViewCount();
            } else if (chr == Job.CheckResult.PageUnreachable) {
                analytics.incrementWebViewCount();
            }
        }
        return jobResult;
    }

    public final UnseenChangesStore getUnseenStore() {
        return getMainApp().getUnseenStore();
    }

    public final MainApplication getMainApp() {
        return (MainApplication) getApplication();
    }

    public void onMasterPasswordNeeded() {
        logStatus("(master password needed)");
        notifier.showMasterPasswordNotification();
    }

    public void reschedule(Job job) {
        saveJobs(Collections.singletonList(job));
    }

    public static String describeJobs(Collection<Job> get) {
        // One job gives its name, any other count "N alerts".
        if (get.size() == 1) {
            return get.iterator().next().getName();
        } else {
            return get.size() + " alerts";
        }
    }

    public Collection<Job> getJobsAtPriority(int priority) {
        return jobManager.getJobsUnderPriority(priority);
    }

    public ArrayList<CharSequence> collectUrls(Set<String> strings) {
        // Merges the given strings with the last URLs entered before the manager collects them.
        Set<String> flatUrls = new HashSet<String>();
        flatUrls.addAll(strings);
        flatUrls.addAll(settings.getLastUrlEntered());
        return jobManager.collectUrls(flatUrls);
    }

    public int runSyncCheck() {
        // Returns the task id at once while the check runs on the executor; with a null matcher
        // and all false it checks the active jobs, forced.
        CheckTask task = new CheckTask(false, null, null, true);
        executeTask(task);
        return task.taskId;
    }

    public interface ResultCallback {
        void onResults(Collection<JobResult> results);
    }

    /**
     * Passes log records through to the store and shows INFO records of the job in currentBatch as
     * toasts; −1 means no job.
     */
    public class LogBridge implements LogStore2 {

        public final LogStore s;
        public int currentBatch = -1;

        public LogBridge(LogStore store) {
            this.s = store;
        }

        @Override
        public List<LogRecord> loadEntries(int jobId, int idx) {
            return s.loadEntries(jobId, idx);
        }

        @Override
        public List<Integer> listBatches(int idx) {
            return s.listBatches(idx);
        }

        @Override
        public void insert(LogRecord r) {
            if (r.getJob() == currentBatch && r.getLevel() == Level.INFO.intValue()) {
                final String message =
                        new JobLogActivity.DefaultLogFormatter(getApplicationContext()).format(r);
                showToast(message);
            }
            s.insert(r);
        }

        @Override
        public int nextBatch(int batches) {
            return s.nextBatch(batches);
        }

        @Override
        public void deleteEntry(int jobId, int batch) {
            s.deleteEntry(jobId, batch);
        }

        @Override
        public boolean isDebugEnabled() {
            // Follows the offline mode setting.
            return settings.isOfflineMode();
        }

        public int deleteOlderThan(int logKeepDays) {
            return s.deleteOlderThan(logKeepDays);
        }

        public int getCurrentBatch() {
            return currentBatch;
        }

        public void setCurrentBatch(int jobId) {
            this.currentBatch = jobId;
        }
    }

    public class ProgressReporter implements DiffListener {
        public final Job job;

        public ProgressReporter(Job job) {
            this.job = job;
        }

        @Override
        public void onInserted(String html) {
        }

        @Override
        public void onDeleted(String html) {
        }

        /**
         * The end of the range, as a fraction, is stored on the job as a percent, and the UI is
         * told only when it changes. Example: to=0.425 → 42.
         */
        @Override
        public void onRangeChanged(double from, double to) {
            int percent = (int) (to * 100.0);
            if (job.getErrorCount() != percent) {
                job.setErrorCount(percent);
                broadcastUpdate();
            }
        }
    }

    /**
     * Exports the archive on a worker thread, reporting progress as a notification.
     */
    public class ExportTask extends AsyncTask<Void, WebSession.SessionListener, Void> implements WebSession.SessionListener {
        public int lastPercent = -1;
        public final AlertExporter exporter;
        public final int notificationId;
        public final Context context;
        public final Uri uri;

        public ExportTask(AlertExporter exporter, Context context, Uri uri) {
            this.exporter = exporter;
            // Random notification id in 100200–1100199.
            this.notificationId = (int) (Math.random() * 1000000) + 100200;
            this.context = context;
            this.uri = uri;
        }

        private void showToast(String msg) {
            Toast.makeText(context, msg, 1).show();
        }

        @Override
        public void onStatus(String string) {
        }

        @Override
        public void onProgress(double progress) {
            // A new percent goes to the notification at most once per second; Math.round rounds
            // 0.505 × 100 up to 51.
            int percent = (int) Math.round(progress * 100);
            RateLimiter limiter = RateLimiter.getInstance();
            if (percent != lastPercent) {
                lastPercent = percent;
                if (limiter.tryAcquire("export-notification", 1, 1000L).isAllowed()) {
                    notifier.showExportProgress(notificationId, percent);
                }
            }
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public Void doInBackground(Void... params) {
            final File exportDir = AppLinks.getExportDir(getApplicationContext());
            File resultFile = null;
            try {
                exporter.setIconDir(new File(getFilesDir(), "icons"));
                onProgress(0d);
                // The archive is written to the export dir first, then copied to the chosen Uri
                // and deleted, or moved into getExportDirectory.
                resultFile = exporter.exportArchive(exportDir, this);
                if (uri != null) {
                    try {
                        OutputStream fos = context.getContentResolver().openOutputStream(uri);
                        FileUtils.copy(new FileInputStream(resultFile), fos);
                        resultFile.delete();
                    } catch (Exception e) {
                        Logger2.logError(202102061446L, "move-file-export", e);
                        throw e;
                    }
                } else {
                    File destDir = getExportDirectory();
                    try {
                        // When the move fails, the file stays where it was written and is still
                        // reported as finished.
                        resultFile = FileUtils.moveFile(resultFile, destDir);
                    } catch (Exception e) {
                        Logger2.logError(202102061430L, "move-shared-export", e);
                    }
                }
                final String msg = context.getString(R.string.export_notification_finished_popup);
                toastOnMain(msg);
                notifier.showExportFinished(notificationId, resultFile);
            } catch (final Exception e) {
                if (resultFile != null) {
                    resultFile.delete();
                }
                toastOnMain("Export failed: " + e);
                Logger2.logError(128932989L, "export", e);
                notifier.cancelExport(notificationId);
            }
            return null;
        }

        public final void toastOnMain(final String msg) {
            // doInBackground runs off the main thread, so the toast is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(msg);
                }
            });
        }
    }

    public class ImportTask extends AsyncTask<Void, WebSession.SessionListener, Void> implements WebSession.SessionListener {
        public int lastPercent = -1;
        public final AlertArchive archive;
        public final int notificationId;

        public ImportTask(AlertArchive archive) {
            this.archive = archive;
            // Random notification id in 0–99999999.
            this.notificationId = (int) (Math.random() * 100000000);
        }

        @Override
        public void onStatus(String string) {
        }

        @Override
        public void onProgress(double progress) {
            int percent = (int) Math.round(progress * 100);
            RateLimiter limiter = RateLimiter.getInstance();
            if (percent != lastPercent) {
                lastPercent = percent;
                if (limiter.tryAcquire("import-notification", 1, 1000L).isAllowed()) {
                    notifier.showImportProgress(notificationId, percent);
                }
            }
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                onProgress(0d);
                final int importedJobs = archive.applyNewJobs(jobStore,
                        jobResults, macroRepo,
                        filterStore, IconCache.getInstance(CheckerService.this),
                        this);
                // The manager reloads from the stores so imported jobs appear, then the UI is
                // told.
                jobManager.reload();
                broadcastUpdate();
                showToast("Import finished.");
                notifier.showImportFinished(notificationId, importedJobs);
            } catch (Exception e) {
                showToast("Import failed: " + e);
                Logger2.logError(38923899L, "import", e);
            }
            // Rescheduling runs whether the import worked or not.
            updateSchedule(false);
            return null;
        }
    }

    public class LocalBinder extends Binder {
        public CheckerService getService() {
            return CheckerService.this;
        }
    }

    /**
     * Runs a batch of checks under wake and WiFi locks, then frees the queue slot, reports
     * completion and may stop the service.
     */
    public class CheckTask extends AsyncTask<Void, Void, Void> {
        public ExecutionEnv env;
        public ResultCallback callback;
        /**
         * Passed to runMatchingChecks as the priority of the batch: 0 unless set, 1 for query
         * checks and 2 for checks that a user selected.
         */
        public int mode;
        public final Intent intent;
        public final IJobMatcher matcher;
        public final boolean all;
        public final Integer requestId;
        public final int taskId;
        public final String tag;
        public boolean forceRun;

        public CheckTask(IJobMatcher matcher, Intent intent, Integer requestId, boolean forceRun) {
            this.intent = intent;
            this.matcher = matcher;
            this.all = false;
            this.requestId = requestId;
            this.taskId = taskCounter.incrementAndGet();
            this.tag = "check-matching";
            this.forceRun = forceRun;
        }

        public CheckTask(boolean all, Intent intent, Integer requestId, boolean forceRun) {
            this.all = all;
            this.intent = intent;
            this.matcher = null;
            this.requestId = requestId;
            this.taskId = taskCounter.incrementAndGet();
            // The tag names the run in the "checked" broadcast: "check-due" for scheduled runs,
            // "check-all" otherwise.
            this.tag = all ? "check-due" : "check-all";
            this.forceRun = forceRun;
        }

        public final PowerManager.WakeLock acquireWakeLock() {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A wake lock is taken only when battery optimizations are ignored on API 23+, config
            // "wl_s" is non-negative and the scheduler's next delay lies in [0, wl_s]. Example:
            // wl_s 60 with next delay 30 → lock; 90 → none.
            if (Build.VERSION.SDK_INT >= 23 && !isIgnoringBatteryOptimizations(pm)) {
                return null;
            }
            long maxWaitTime = AppConfig.getLong("wl_s");
            if (maxWaitTime < 0) {
                return null;
            }
            final int nextDelay = scheduler.getNextDelay();
            if (nextDelay >= 0 && nextDelay <= maxWaitTime) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wa:check-all");
                wl.acquire();
                return wl;
            }
            return null;
        }

        public final boolean isIgnoringBatteryOptimizations(PowerManager pm) {
            // Asks about a fixed package name, not getPackageName().
            return pm.isIgnoringBatteryOptimizations("me.weltevo");
        }

        public final WifiManager.WifiLock acquireWifiLock() {
            // A failure to create or acquire the lock is only logged, and the check runs without
            // it.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = null;
            if (wm != null) {
                try {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Web Alert Check");
                    wifiLock.acquire();
                } catch (Exception e) {
                    Logger2.logError(2018062224L, "wifi-acquire", e);
                }
            }
            return wifiLock;
        }

        /**
         * The closing log tag mirrors the opening one chosen in doInBackground.
         */
        public final void releaseLocks(PowerManager.WakeLock wl, WifiManager.WifiLock wifiLock) {
            if (wl != null) {
                wl.release();
            }
            if (wl != null) {
                logStatus("</wakelock " + requestId + ">");
            } else {
                logStatus("</min-wakelock " + requestId + ">");
            }
            if (wifiLock != null) {
                try {
                    wifiLock.release();
                } catch (Exception e) {
                    Logger2.logError(2018062225L, "wifi-release", e);
                }
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            // The finally block always releases the locks, frees the queue slot and broadcasts
            // completion, even when runCheck throws.
            WorkerSetup.prepare(getApplicationContext());
            PowerManager.WakeLock wl = null;
            WifiManager.WifiLock wifiLock = null;
            try {
                wl = acquireWakeLock();
                if (wl != null) {
                    logStatus("<wakelock " + requestId + ">");
                } else {
                    logStatus("<min-wakelock " + requestId + ">");
                }
                wifiLock = acquireWifiLock();
                runCheck();
            } finally {
                releaseLocks(wl, wifiLock);
                if (requestId != null) {
                    synchronized (queuedChecks) {
                        queuedChecks.remove(requestId);
                    }
                }
                broadcastChecked(taskId, tag);
                if (!serviceActive || shouldShutdown()) {
                    stopIfIdle();
                }
            }
            return null;
        }

        public final void runCheck() {
            // The "p1" config flag turns all such runs into no-ops.
            if (AppConfig.getBoolean("p1")) {
                return;
            }

            waitForNetwork();

            if (all && !settings.isServiceEnabled()) {
                logStatus("got triggered but service is disabled");
                stopIfIdle();
                return;
            }

            // Scheduled runs may overlap, but only one non-scheduled run at a time; a second one
            // gets empty results through its callback.
            if (!all) {
                if (allRunning.compareAndSet(false, true)) {
                    logStatus("now running all jobs");
                } else {
                    logStatus("already running all jobs");
                    if (callback != null) {
                        callback.onResults(Collections.<JobResult>emptyList());
                    }
                    return;
                }
            }
            Collection<JobResult> results = Collections.emptyList();
            try {
                // Counted as active so that shouldShutdown waits; the finally block always lowers
                // the count, clears allRunning and calls back, with an empty list when the check
                // threw.
                activeChecks.addAndGet(1);

                results = runMatchingChecks(all, matcher, env, mode, null, null, forceRun, taskId);
                serviceActive = updateSchedule(false);

                cleanupOldData();
            } finally {
                activeChecks.addAndGet(-1);
                if (!all) {
                    allRunning.set(false);
                }
                if (callback != null) {
                    callback.onResults(results);
                }
            }
        }

        public final void waitForNetwork() {
            // While offline, a task with an intent waits 15 s for caller 2 and 5 s for any other
            // caller, then reads the network again.
            if (jobManager.getConnection() == JobManager.ConnectionType.OFFLINE) {
                if (intent != null) {
                    long delay = (intent.getIntExtra("caller", -1) == 2 ? 15 : 5) * 1000;
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                updateNetworkState();
            }
        }

        public final void stopIfIdle() {
            // The running task counts as one, so more than one means other work is pending.
            if (terminatingExecutor.countTasks() > 1) {
                logStatus("Other executions present");
                return;
            }
            // Tasks with no requestId never stop the service, nor do tasks whose id is no longer
            // current, nor any task while a throttle entry is live.
            if (requestId != null
                    && requestId.equals(currentCheckId.get())
                    && !throttle.hasEntries()) {
                String msg = "stopSelf after " + (SystemClock.elapsedRealtime() - startTime) + " ms running";
                logStatus(msg);
                Logger2.logInfo(msg);
                CheckerService.this.stopSelf();

                // After stopSelf, a shutdown or high memory kills the whole process after one
                // second so its memory is returned.
                if (shuttingDown.get() || isMemoryHigh()) {
                    AnalyticsLogger.logIntValue("killed", memoryMb());
                    logStatus("!!!!! killed !!!!! ");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            } else {
                logStatus("!!! Service cannot be stopped: " + requestId + " != " + currentCheckId.get()
                        + ", recording: " + isRecording() + " !!!");
            }
        }

        public CheckTask setCallback(ResultCallback callback) {
            this.callback = callback;
            return this;
        }

        public CheckTask setEnv(ExecutionEnv ex) {
            this.env = ex;
            return this;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }
    }
}
