package app.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import check.Checkable;
import me.weltevo.jobs.JobManager;
import me.weltevo.scheduler.TimePeriod;

/**
 * Decides when each active job runs next, from its WiFi / mobile frequency (seconds; -1 takes the
 * queue default, -2 or below turns checks off), its own time window and the global quiet time.
 * The jobs list is guarded by locking the lock object, as JobManager does.
 *
 * Run times below zero tell why a job never runs; JobListAdapter shows them as texts.
 */
public class JobQueue<T extends Checkable> {
    public static final long NEVER = -1;
    public static final long PAUSED = -11;
    public static final long ROAMING_BLOCKED = -12;
    public static final long MOBILE_BLOCKED = -13;
    public static final long MOBILE_OFF = -14;
    public static final long JOB_MOBILE_OFF = -15;
    public static final long WIFI_OFF = -16;
    public static final long JOB_WIFI_OFF = -17;
    public static final long METERED_OFF = -18;
    public static final long DEACTIVATED = -19;

    /**
     * A failed check is retried after 5 minutes, doubling with each repeat of the same result, but
     * never later than its frequency.
     */
    public static final long RETRY_DELAY = 5 * 60 * 1000L;

    public final List<T> jobs;
    public final Object lock;
    public volatile JobManager.ConnectionType connectionType = JobManager.ConnectionType.WIFI;
    public volatile int defaultFrequencyWifi = 10800;
    public volatile int defaultFrequencyMobile = 21600;
    public volatile TimePeriod quietTime;
    public volatile int maxConcurrent = 1;
    public volatile boolean paused;
    public volatile boolean mobileBlocked;
    public volatile boolean roamingBlocked;
    public volatile boolean updatesEnabled = true;
    public final Map<T, Long> delays = new HashMap<>();

    public JobQueue(List<T> jobs, Object lock) {
        this.jobs = jobs;
        this.lock = lock;
    }

    public int size() {
        synchronized (lock) {
            return jobs.size();
        }
    }

    public JobManager.ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(JobManager.ConnectionType type) {
        this.connectionType = type;
    }

    /**
     * With updates off, computed run times are not written to the jobs (used while the scheduler
     * looks at another connection type).
     */
    public void setUpdatesEnabled(boolean enabled) {
        this.updatesEnabled = enabled;
    }

    /** Default WiFi frequency in seconds. */
    public void setMaxQueued(int frequencyWifi) {
        this.defaultFrequencyWifi = frequencyWifi;
    }

    /** Default mobile frequency in seconds. */
    public void setMaxRunning(int frequencyMobile) {
        this.defaultFrequencyMobile = frequencyMobile;
    }

    public int getDefaultFrequencyWifi() {
        return defaultFrequencyWifi;
    }

    public int getDefaultFrequencyMobile() {
        return defaultFrequencyMobile;
    }

    /** The global quiet time: no checks inside it, except for jobs that check in silent time. */
    public void setActivePeriod(TimePeriod quietTime) {
        this.quietTime = quietTime;
    }

    public void setMaxConcurrent(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setMobileBlocked(boolean blocked) {
        this.mobileBlocked = blocked;
    }

    public void setRoamingBlocked(boolean blocked) {
        this.roamingBlocked = blocked;
    }

    /**
     * The job does not run before delayMs from now.
     */
    public void setDelay(T job, long delayMs) {
        synchronized (lock) {
            delays.put(job, System.currentTimeMillis() + delayMs);
        }
    }

    /**
     * The run time for the current connection type, or a reason code below zero. A time in the
     * past means the job is due.
     */
    public long getRunTimeForConnection(T job) {
        if (paused) {
            return PAUSED;
        }
        if (job.getDeactivated()) {
            return DEACTIVATED;
        }
        final JobManager.ConnectionType conn = connectionType;
        int frequency;
        switch (conn) {
            case ROAMING:
                if (roamingBlocked) {
                    return ROAMING_BLOCKED;
                }
                // roaming allowed: the mobile rules apply
            case MOBILE:
            case WIFI_METERED:
                if (mobileBlocked) {
                    return conn == JobManager.ConnectionType.WIFI_METERED ? METERED_OFF : MOBILE_BLOCKED;
                }
                frequency = job.getFrequencyMobile();
                if (frequency == -1) {
                    frequency = defaultFrequencyMobile;
                    if (frequency < 0) {
                        return conn == JobManager.ConnectionType.WIFI_METERED ? METERED_OFF : MOBILE_OFF;
                    }
                } else if (frequency < 0) {
                    return JOB_MOBILE_OFF;
                }
                break;
            default:
                // WiFi, and offline, where the run waits for the network
                frequency = job.getFrequencyWifi();
                if (frequency == -1) {
                    frequency = defaultFrequencyWifi;
                    if (frequency < 0) {
                        return WIFI_OFF;
                    }
                } else if (frequency < 0) {
                    return JOB_WIFI_OFF;
                }
                break;
        }

        final long interval = frequency * 1000L;
        long time = job.getLastActivityTime() + interval;
        if (job.isFailed()) {
            final long retry = RETRY_DELAY << Math.min(job.getRepetition(), 10);
            time = job.getLastFailureTime() + Math.min(interval, retry);
        }

        synchronized (lock) {
            final Long notBefore = delays.get(job);
            if (notBefore != null) {
                time = Math.max(time, notBefore);
            }
        }

        // A job's own window moves the time to its next start; the quiet time moves it to the
        // quiet time's end. Leaving one can land in the other, so both are applied until neither
        // moves the time (bounded, for periods that leave no gap).
        final TimePeriod window = job.getTimePeriod();
        final boolean windowed = window != null
                && ((window.isTimeEnabled() && window.hasSchedule()) || window.getWeekDays() != 0);
        final TimePeriod quiet = quietTime;
        for (int i = 0; i < 8; i++) {
            final long before = time;
            if (windowed) {
                time = window.nextStartTime(time);
            }
            if (quiet != null && !job.getChecksInSilentTime() && quiet.isActiveAt(time)) {
                final TimePeriod after = new TimePeriod(quiet.getEndTime(), quiet.getStartTime(), 0);
                after.setTimeEnabled(true);
                time = after.nextStartTime(time);
            }
            if (time == before) {
                break;
            }
        }
        return time;
    }

    /**
     * Like getRunTimeForConnection, and stores the result on the job for the list while updates
     * are enabled.
     */
    public long getNextRunTime(T job) {
        final long time = getRunTimeForConnection(job);
        if (updatesEnabled) {
            job.setTimestamp(time);
        }
        return time;
    }

    /**
     * The job with the earliest run time, or null when no job will run. Jobs queued or running
     * now are left out: the service reschedules when they end.
     */
    public T getEarliestJob() {
        T earliest = null;
        long earliestTime = Long.MAX_VALUE;
        synchronized (lock) {
            for (T job : jobs) {
                final long time = getNextRunTime(job);
                if (time >= 0 && time < earliestTime && !job.getModified() && !job.isUpdated()) {
                    earliest = job;
                    earliestTime = time;
                }
            }
        }
        return earliest;
    }

    /**
     * The jobs due now, most overdue first. Jobs already queued (modified) or running are left
     * out.
     */
    public List<T> getQueuedJobs() {
        final long now = System.currentTimeMillis();
        final List<T> due = new ArrayList<>();
        final Map<T, Long> times = new HashMap<>();
        synchronized (lock) {
            for (T job : jobs) {
                final long time = getNextRunTime(job);
                if (time >= 0 && time <= now && !job.getModified() && !job.isUpdated()) {
                    due.add(job);
                    times.put(job, time);
                }
            }
        }
        Collections.sort(due, (a, b) -> Long.compare(times.get(a), times.get(b)));
        return due;
    }

    /**
     * Asked right before a queued job runs: it must still be due under the current network and
     * time rules, and fewer than maxConcurrent jobs may be running.
     */
    public boolean canRun(T job) {
        final long time = getRunTimeForConnection(job);
        if (time < 0 || time > System.currentTimeMillis()) {
            return false;
        }
        int running = 0;
        synchronized (lock) {
            for (T other : jobs) {
                if (other.isUpdated()) {
                    running++;
                }
            }
        }
        return running < maxConcurrent;
    }

    /**
     * Called after a check: the job's next run time is stored for the list.
     */
    public void onExecuted(T job) {
        getNextRunTime(job);
    }
}
