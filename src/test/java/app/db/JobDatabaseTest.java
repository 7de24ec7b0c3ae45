package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.store.Snapshot;
import me.weltevo.jobs.Job;
import me.weltevo.scheduler.TimePeriod;

@RunWith(RobolectricTestRunner.class)
public class JobDatabaseTest {

	@Test
	public void trackerIsInsertedUpdatedListedAndDeleted() {
		SQLiteDatabase db = TestDatabase.open();
		JobDatabase jobs = new JobDatabase(db);
		VersionStore versions = new VersionStore(db);

		Job first = TestDatabase.insertJob(jobs, "https://example.com:8080/news");
		Job second = TestDatabase.insertJob(jobs, "https://example.org/");
		assertTrue(first.getId() > 0);
		assertEquals(0, first.getOrdinal());
		assertEquals(1, second.getOrdinal());

		first.setName("News");
		first.setFrequencyWifi(900);
		first.setDeactivated(true);
		first.setAlertDeletions(false);
		first.setMinimumChange(2.5);
		TimePeriod hours = new TimePeriod(8 * 60, 17 * 60, 0x3e);
		hours.setTimeEnabled(true);
		first.setTimePeriod(hours);
		assertTrue(jobs.updateJob(first));

		Job read = jobs.getJob(first.getId());
		assertEquals("News", read.getName());
		assertEquals(first.getGuid(), read.getGuid());
		assertEquals(900, read.getFrequencyWifi());
		assertTrue(read.getDeactivated());
		assertFalse(read.getAlertDeletions());
		assertTrue(read.getAlertAdditions());
		assertEquals(2.5, read.getMinimumChange(), 0);
		assertTrue(read.getTimePeriod().isTimeEnabled());
		assertEquals(17 * 60, read.getTimePeriod().getEndTime());
		assertEquals(0x3e, read.getTimePeriod().getWeekDays());

		List<Job> all = jobs.getAllJobs();
		assertEquals(Arrays.asList(first, second), all);

		Snapshot version = new Snapshot(1000L, "page text");
		version.setJobId(first.getId());
		versions.saveVersion(first, version);
		jobs.deleteJob(first, versions);
		assertNull(jobs.getJob(first.getId()));
		assertNull(versions.loadVersion(version.getId()));
		assertEquals(Arrays.asList(second), jobs.getAllJobs());
	}

	@Test
	public void trackersInTheRecycleBinArePurgedOnceTheirDeadlinePassed() {
		SQLiteDatabase db = TestDatabase.open();
		JobDatabase jobs = new JobDatabase(db);
		Job kept = TestDatabase.insertJob(jobs, "https://example.com/");
		Job binned = TestDatabase.insertJob(jobs, "https://example.org/");
		Job due = TestDatabase.insertJob(jobs, "https://example.net/");
		binned.setDeadline(5000L);
		jobs.updateJob(binned);
		due.setDeadline(1000L);
		jobs.updateJob(due);

		List<Integer> purged = jobs.deleteDeletedBefore(2000L, new VersionStore(db));

		assertEquals(Arrays.asList(due.getId()), purged);
		assertEquals(Arrays.asList(kept, binned), jobs.getAllJobs());
		assertEquals(Long.valueOf(5000L), jobs.getJob(binned.getId()).getDeadline());
	}
}
