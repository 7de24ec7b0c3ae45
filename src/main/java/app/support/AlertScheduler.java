/*
 * Works out when the next queued job should run and arms the Android wake-ups for it. There are
 * three kinds: AlarmManager broadcasts to AlarmReceiver, one persisted JobScheduler job per
 * connection type, and a repeating two-hour backup alarm. scheduleNext takes the queue's earliest
 * job and clamps its time (now, optional 30 s floor, connectivity backoff, 3 s minimum). It skips
 * rescheduling when the alarm already set is within 5 s, and otherwise calls scheduleAlarm.
 * scheduleAll runs scheduleForConnection per enabled connection, which briefly switches the
 * queue's connection type to read that type's run time, then calls scheduleJob. The optional
 * extraPayload travels with every alarm intent and job, and each wake time is reported to the
 * app's BackgroundMonitor through scheduleWake.
 */
package app.support;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.html.ConnectivityChecker;
import app.queue.JobQueue;
import app.util.AppConfig;
import app.util.Logger2;
import app.util.TextUtils2;
import me.weltevo.activity.MainApplication;
import me.weltevo.jobs.Job;
import me.weltevo.jobs.JobManager;
import me.weltevo.service.AlarmReceiver;
import me.weltevo.service.JobService;

public class AlertScheduler {


    public final Context context;
    public final JobQueue<Job> jobQueue;
    public final AppSettings settings;

    /**
     * Wall-clock ms of the alarm last recorded by scheduleNext, without the configured extra
     * delay; zero or less means none has been set yet.
     */
    public volatile long nextAlarmTime;
    /**
     * Written only through setLastRetryTime, which also forwards the value to the monitor's
     * onAwake.
     */
    public volatile long lastRetryTime;
    /**
     * Guards the check-and-set in scheduleBackup; handed out through getLock.
     */
    public final Object lock = new Object();

    /**
     * Gates log(); when false, nothing is written to the log file.
     */
    public boolean loggingEnabled;
    public final ConnectivityChecker connectivity;
    /**
     * Zero until scheduleBackup arms the repeating alarm and stores 7200000, after which further
     * scheduleBackup calls return at once.
     */
    public int backupInterval;
    /**
     * Sent under key "s": as raw bytes in alarm intents, as a Base64 string in job extras, since a
     * PersistableBundle takes strings but not byte arrays.
     */
    public byte[] extraPayload;
    /**
     * Static, so it applies to all instances; when true scheduleAlarm also posts a toast on the
     * main thread.
     */
    public static boolean showToasts = false;
    /**
     * Records whether the most recent scheduleAlarm call chose an exact alarm.
     */
    public boolean exactAlarm;
    public Thread schedulerThread;
    /**
     * When true, scheduleNext never sets an alarm sooner than 30 s from now.
     */
    public boolean delayAlarms;


    public AlertScheduler(final Context context, final JobQueue<Job> jobQueue, final AppSettings settings) {
        this.context = context;
        this.jobQueue = jobQueue;
        this.settings = settings;
        connectivity = ConnectivityChecker.getInstance();
    }

    /**
     * A new SimpleDateFormat per call, so no formatter instance is shared between threads; the
     * time is in the device's default time zone.
     */
    public static String formatTime(final long timeMillis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }

    /**
     * Returns whether a payload was attached, which callers use to pick FLAG_UPDATE_CURRENT.
     */
    public final boolean attachExtras(final Intent alarmIntent) {
        if (extraPayload != null) {
            final Bundle bundle = new Bundle();
            bundle.putByteArray("s", extraPayload);
            alarmIntent.putExtras(bundle);
            return true;
        }
        return false;
    }

    public void scheduleAlarm(final long timeFromNowMS, final long nowMS) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        final boolean hasExtras = attachExtras(alarmIntent);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // current payload is delivered rather than a stale one.
        int flags = hasExtras ? PendingIntent.FLAG_UPDATE_CURRENT : 0;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 and the same receiver on every call give the same PendingIntent, so
        // AlarmManager replaces any alarm set earlier instead of adding a second.
        final PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, flags);
        // Based on elapsedRealtime so wall-clock changes do not move the alarm; nowMS is used only
        // in the log line.
        final long alarmFireTime = SystemClock.elapsedRealtime() + timeFromNowMS;
        // Exact only for delays under five minutes with pro unlocked: 120000 ms gives exact,
        // 600000 ms gives inexact.
        final boolean exact = (timeFromNowMS < 300000L && settings.isProUnlocked());
        exactAlarm = exact;
        if (loggingEnabled) {
            log("SCHEDULING ALARM to " + new Date(nowMS + timeFromNowMS) + (exact ? " EXACTLY" : "") + " (in " + DateUtils.formatElapsedTime(timeFromNowMS / 1000) + ")");
        }
        if (showToasts) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "sched " + DateUtils.formatElapsedTime(timeFromNowMS / 1000), Toast.LENGTH_LONG).show();
                }
            });
        }
        boolean success = false;
        try {
            if (exact) {
                // From API 31, exact alarms need the exact-alarm permission; without it, the
                // inexact idle-allowed call is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (!alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmFireTime, alarmPendingIntent);
                    } else {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmFireTime, alarmPendingIntent);
                    }
                } else if (Build.VERSION.SDK_INT < 23) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmFireTime, alarmPendingIntent);
                } else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmFireTime, alarmPendingIntent);
                }
            } else if (Build.VERSION.SDK_INT < 23) {
                // The window is 5% of the delay but at least one minute: 7200000 ms gives 360000
                // ms, while 600000 ms gives 30000, raised to 60000.
                final long window = Math.max((long) (timeFromNowMS * 0.05), 60000L);
                alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmFireTime, window, alarmPendingIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmFireTime, alarmPendingIntent);
            }
            success = true;
        } catch (Throwable e) {
            log("error in alarm manager: " + e);
            Logger2.logError(2893429L, "schedule", e);
        }
        // Any failure above falls back to a plain inexact set with the same time and intent.
        if (!success) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmFireTime, alarmPendingIntent);
        }
    }

    /**
     * Seconds until the next alarm set by scheduleNext, or -1 when none is set.
     */
    public int getNextDelay() {
        if (nextAlarmTime <= 0) {
            return -1;
        }
        // Integer division truncates: an alarm 90.5 s ahead gives 90, and one already past gives a
        // negative number.
        return (int) ((nextAlarmTime - System.currentTimeMillis()) / 1000L);
    }

    public final BackgroundMonitor getAppComponent() {
        // Throws ClassCastException if the application object is not a MainApplication.
        return ((MainApplication) context.getApplicationContext()).getHealthMonitor();
    }

    public Object getLock() {
        return lock;
    }

    public int getQueueSize() {
        return jobQueue.size();
    }

    /**
     * Without a connectivity failure reason the time passes through unchanged. Otherwise the wait
     * is 2^fails minutes capped at 60: 0 failures wait 1 min, 3 wait 8, 6 would be 64 and become
     * 60. The later of earliestMs and now plus the wait is returned.
     */
    public final long applyBackoff(final long earliestMs) {
        final String failReason = connectivity.getFailureReason(false);
        if (failReason == null) {
            return earliestMs;
        }
        final int fails = connectivity.getFailures();
        int extraWaitMinutes = (int) Math.pow(2, fails);
        if (extraWaitMinutes > 60) {
            extraWaitMinutes = 60;
        }
        log("Extra waiting " + extraWaitMinutes + " min because connectivity failed " + fails + " times (last: " + failReason + ": " + connectivity.getState() + " by " + connectivity.getLastRef() + ")");
        return Math.max(earliestMs, System.currentTimeMillis() + (extraWaitMinutes * 60L * 1000L));
    }

    public void log(final String log) {
        if (!loggingEnabled) {
            return;
        }
        final String message = formatTime(System.currentTimeMillis()) + ": " + log;
        // A string literal is interned, so every instance locks the same object and writes to the
        // log file never interleave.
        synchronized ("schedule.log") {
            try {
                // Write errors are only reported, never thrown to the caller.
                TextUtils2.writeFile(new File(context.getFilesDir(), ".scheduler.log"), message + "\r\n", true);
            } catch (Throwable e) {
                Logger2.logError(89269868998L, "scheduler-log", e);
            }
        }
    }

    public void onServiceDisabled() {
        // Passes null rather than a time to the monitor.
        getAppComponent().scheduleWake(null);
        log("service is disabled -> no scheduling");
    }

    /**
     * Reads the alert that will be run the soonest and
     * sets an AlarmManager event for that time.
     *
     * If the earliest event is within 5 seconds of the one scheduled
     * before, then that alarm is not rescheduled.
     *
     * @param hasChanges true to reschedule even if the time did not change
     * @return true if there is a next run time, false otherwise
     */
    public boolean scheduleNext(final boolean hasChanges) {
        final Job nextJob = jobQueue.getEarliestJob();
        if (nextJob == null) {
            log("no jobs -> no schedule");
        } else {
            log("Earliest deadline: " + nextJob.getName());
            final long timeInMillis = jobQueue.getNextRunTime(nextJob);
            // A negative run time means the job has nothing to run, and false is returned.
            if (timeInMillis > -1) {
                final long nowInMs = System.currentTimeMillis();
                // Past due times are clamped to now before the optional 30 s floor and the
                // backoff, which can only move the time later.
                long alarmTime = Math.max(timeInMillis, nowInMs);
                if (delayAlarms) {
                    alarmTime = Math.max(alarmTime, nowInMs + 30 * 1000L);
                }
                alarmTime = applyBackoff(alarmTime);
                final long timeFromNowMs = alarmTime - nowInMs;
                final long timeFromNowMsAdjusted;
                // Delays of 3 s or less get 3 s added: 1000 ms becomes 4000, 0 becomes 3000, and
                // exactly 3000 becomes 6000.
                if (timeFromNowMs > 3000L) {
                    timeFromNowMsAdjusted = timeFromNowMs;
                } else {
                    timeFromNowMsAdjusted = timeFromNowMs + 3000L;
                }
                // Skips only when not forced, the recorded alarm is still in the future, and the
                // new time is within 5 s of it. nextAlarmTime then keeps its old value and is
                // still reported below.
                if (!hasChanges && (nextAlarmTime > nowInMs) && (Math.abs(nextAlarmTime - alarmTime) <= 5000L)) {
                    // the time didn't change noticeably, don't reschedule
                    if (loggingEnabled) {
                        log("no schedule is necessary because nextTime (" + formatTime(nextAlarmTime)
                                + ") - time (" + formatTime(alarmTime) + ") <= 5 seconds");
                    }
                } else {
                    // A negative config value sets no AlarmManager alarm, yet nextAlarmTime is
                    // still updated. A value of 10 adds 10000 ms to the alarm only.
                    final long delayInSeconds = AppConfig.getLong("alarm_manager_delay_seconds");
                    if (delayInSeconds >= 0) {
                        // schedule the alarm with the configured extra delay
                        scheduleAlarm(timeFromNowMsAdjusted + delayInSeconds * 1000L, nowInMs);
                    }
                    nextAlarmTime = nowInMs + timeFromNowMsAdjusted;
                    if (schedulerThread != null) {
                        // Interrupted whenever a new alarm time is recorded.
                        schedulerThread.interrupt();
                    }
                }
                // tell monitor when we are up next (if there is an alert)
                getAppComponent().scheduleWake(nextAlarmTime);
                return true;
            }
            log("schedule: no");
        }
        return false;
    }

    @SuppressLint("WrongConstant")
    public final void scheduleJob(final JobManager.ConnectionType conn, final long delay) {
        // A fixed ID per connection (1001 for WIFI, 1002 otherwise), so scheduling again replaces
        // that connection's pending job.
        final int jobId = conn == JobManager.ConnectionType.WIFI ? 1001 : 1002;
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        final JobInfo.Builder jobInfo = new JobInfo.Builder(jobId, new ComponentName(context, JobService.class))
                .setPersisted(true)
                .setMinimumLatency(delay);
        // MOBILE needs service bit 2 and a cellular network; any other type needs service bit 1
        // and any network. If the bit is off, an error is logged and nothing is scheduled.
        if (conn == JobManager.ConnectionType.MOBILE) {
            if (!settings.isServiceBit2Set()) {
                Logger2.logError(202008202126L, "Mobile Scheduling", new RuntimeException("Must not schedule mobile when mobile is off"));
                return;
            }
            jobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_CELLULAR);
        } else {
            if (!settings.isServiceBit1Set()) {
                Logger2.logError(202008202125L, "WiFi Scheduling", new RuntimeException("Must not schedule WiFi when WiFi is off"));
                return;
            }
            jobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        if (extraPayload != null) {
            final PersistableBundle bundle = new PersistableBundle();
            // Flag 0 is Base64.DEFAULT encoding.
            bundle.putString("s", Base64.encodeToString(extraPayload, 0));
            jobInfo.setExtras(bundle);
        }
        try {
            final int result = jobScheduler.schedule(jobInfo.build());
            if (result == JobScheduler.RESULT_FAILURE) {
                log("Scheduling for " + conn + " failed!");
                Logger2.logError(2751237852L, "scheduling failed", new RuntimeException("scheduling failed"));
            } else if (result == JobScheduler.RESULT_SUCCESS) {
                if (loggingEnabled) {
                    log("SCHEDULING JOB for " + conn + " to " + new Date(System.currentTimeMillis() + delay) + " (in " + DateUtils.formatElapsedTime(delay / 1000) + ")");
                }
            }
        } catch (Exception e) {
            log("Scheduling for " + conn + " failed!");
            Logger2.logError(201811041545L, "js scheduling failed", e);
        }
    }

    /**
     * Schedule repeating backup alarms every two hours.
     */
    public void scheduleBackup() {
        // Checked once without the lock for speed and again inside it, so two racing callers arm
        // the alarm only once.
        if (backupInterval == 7200000) {
            return;
        }
        synchronized (lock) {
            if (backupInterval == 7200000) {
                return;
            }
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            final boolean hasExtras = attachExtras(alarmIntent);
            // The "backup" action and request code 12 keep this PendingIntent distinct from
            // scheduleAlarm's, so neither alarm replaces the other.
            alarmIntent.setAction("backup");
            final long alarmFireTime = SystemClock.elapsedRealtime() + 7200000L;
            int flags = hasExtras ? PendingIntent.FLAG_UPDATE_CURRENT : 0;
            if (Build.VERSION.SDK_INT >= 23) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            final PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 12, alarmIntent, flags);
            // Inexact repeating: first fire two hours from now, then about every two hours.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmFireTime, 7200000L, alarmPendingIntent);
            backupInterval = 7200000;
            getAppComponent().scheduleWake(System.currentTimeMillis() + 7200000L);
            log("backup repeating alarms set");
        }
    }

    /**
     * Same code as for alarms, but now add jobs
     */
    public final void scheduleForConnection(final JobManager.ConnectionType conn) {
        // The queue's connection type is switched only to read this connection's run time. The
        // finally block restores it and re-enables updates on every path, including both early
        // returns.
        final JobManager.ConnectionType backup = jobQueue.getConnectionType();
        jobQueue.setUpdatesEnabled(false);
        jobQueue.setConnectionType(conn);
        long timeInMillis;
        try {
            final Job nextJob = jobQueue.getEarliestJob();
            if (nextJob == null) {
                log("No alert for connection " + conn);
                return;
            }
            timeInMillis = jobQueue.getRunTimeForConnection(nextJob);
            if (timeInMillis <= -1) {
                log("Connection type " + conn + " is disabled: " + timeInMillis);
                return;
            }
        } finally {
            jobQueue.setConnectionType(backup);
            jobQueue.setUpdatesEnabled(true);
        }
        // Below API 23 no job is scheduled. The delay is never under 3000 ms: a backed-off time 1
        // s ahead still gives 3000.
        if (Build.VERSION.SDK_INT >= 23) {
            final long timeFromNowMs = Math.max(applyBackoff(timeInMillis) - System.currentTimeMillis(), 3000L);
            scheduleJob(conn, timeFromNowMs);
        }
    }

    public void scheduleAll() {
        // Each connection type is scheduled only when its service bit is set, matching the checks
        // in scheduleJob.
        if (settings.isServiceBit1Set()) {
            scheduleForConnection(JobManager.ConnectionType.WIFI);
        }
        if (settings.isServiceBit2Set()) {
            scheduleForConnection(JobManager.ConnectionType.MOBILE);
        }
    }

    public void setLastRetryTime(final long lastRetryTime) {
        this.lastRetryTime = lastRetryTime;
        getAppComponent().onAwake(lastRetryTime);
    }

    public void setLoggingEnabled(final boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public void setDelayAlarms(final boolean delayAlarms) {
        this.delayAlarms = delayAlarms;
    }

    public void setExtraPayload(final byte[] extraPayload) {
        this.extraPayload = extraPayload;
    }
}
