package app.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.weltevo.jobs.Job;
import me.weltevo.jobs.JobManager;
import me.weltevo.scheduler.TimePeriod;

@RunWith(RobolectricTestRunner.class)
public class JobQueueTest {
    static final long MIN = 60 * 1000L;

    final List<Job> jobs = new ArrayList<>();
    final JobQueue<Job> queue = new JobQueue<>(jobs, jobs);

    static Job job(int id, int wifiSeconds, long lastCheck) {
        Job job = new Job(id, "http://host" + id + ".test/", null);
        job.setFrequencyWifi(wifiSeconds);
        job.setLastSuccessfulCheckTime(lastCheck);
        job.setLastCheckResult(Job.CheckResult.ContentUnchanged);
        return job;
    }

    /** A quiet time from an hour ago to an hour from now. */
    static TimePeriod quietNow() {
        Calendar cal = Calendar.getInstance();
        int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        TimePeriod quiet = new TimePeriod((minute + 1380) % 1440, (minute + 60) % 1440, 0);
        quiet.setTimeEnabled(true);
        return quiet;
    }

    @Test
    public void dueTrackersComeFirstWithTheirNextRunTimes() {
        long now = System.currentTimeMillis();
        Job everyTenMinutes = job(1, 600, now - 15 * MIN);
        Job hourly = job(2, 3600, now - 30 * MIN);
        Job everyMinute = job(3, 60, now - 30 * MIN);
        jobs.addAll(Arrays.asList(everyTenMinutes, hourly, everyMinute));

        // the most overdue first; the hourly one is not due yet
        assertEquals(Arrays.asList(everyMinute, everyTenMinutes), queue.getQueuedJobs());
        assertEquals(now + 30 * MIN, queue.getNextRunTime(hourly));
        assertEquals(Long.valueOf(now + 30 * MIN), hourly.getTimestamp());
        assertSame(everyMinute, queue.getEarliestJob());

        // a queued job is not handed out twice
        everyMinute.setModified(true);
        assertEquals(Arrays.asList(everyTenMinutes), queue.getQueuedJobs());

        // on mobile the mobile frequency (here the default) applies
        queue.setConnectionType(JobManager.ConnectionType.MOBILE);
        queue.setMaxRunning(7200);
        assertEquals(now + 90 * MIN, queue.getNextRunTime(hourly));
        queue.setMobileBlocked(true);
        assertTrue(queue.getNextRunTime(hourly) < 0);
        assertEquals(null, queue.getEarliestJob());
    }

    @Test
    public void nothingRunsInQuietTimeExceptTrackersAllowedTo() {
        long now = System.currentTimeMillis();
        Job due = job(1, 600, now - 20 * MIN);
        Job allowed = job(2, 600, now - 20 * MIN);
        allowed.setChecksInSilentTime(true);
        jobs.addAll(Arrays.asList(due, allowed));

        queue.setActivePeriod(quietNow());

        assertEquals(Arrays.asList(allowed), queue.getQueuedJobs());
        long next = queue.getNextRunTime(due);
        assertTrue(next > now + 58 * MIN && next <= now + 60 * MIN);
        assertFalse(queue.canRun(due));
    }

    @Test
    public void failedTrackerIsRetriedAtItsTime() {
        long now = System.currentTimeMillis();
        Job failed = job(1, 3 * 3600, now - 2 * 3600 * 1000L);
        failed.setLastCheckResult(Job.CheckResult.PageUnreachable);
        failed.setLastFailureTime(now - 6 * MIN);
        jobs.add(failed);

        // first failure: retried after 5 minutes, well before its frequency
        assertEquals(now - MIN, queue.getNextRunTime(failed));
        assertEquals(Arrays.asList(failed), queue.getQueuedJobs());
        assertTrue(queue.canRun(failed));

        // the same failure again: the wait doubles
        failed.setRepetition(1);
        assertEquals(now + 4 * MIN, queue.getNextRunTime(failed));
        assertTrue(queue.getQueuedJobs().isEmpty());
        assertFalse(queue.canRun(failed));
    }
}
