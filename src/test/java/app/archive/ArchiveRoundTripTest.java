package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.FilterDatabase;
import app.db.IconCache;
import app.db.JobDatabase;
import app.db.LogStore;
import app.db.MacroStore;
import app.db.TestDatabase;
import app.db.VersionStore;
import app.html.WebSession;
import app.store.JobProvider;
import app.store.Snapshot;
import filtering.FilterOptions;
import me.weltevo.filter.FilterFactory2;
import me.weltevo.filter.StringFilter;
import me.weltevo.jobs.Job;

@RunWith(RobolectricTestRunner.class)
public class ArchiveRoundTripTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final WebSession.SessionListener QUIET = new WebSession.SessionListener() {
		@Override
		public void onStatus(String status) {
		}

		@Override
		public void onProgress(double progress) {
		}

		@Override
		public void onMessage(String message) {
		}
	};

	private static Job addTracker(JobDatabase jobs, VersionStore versions, String address,
			String... texts) {
		Job job = new Job(-1, address, "#main");
		job.setGuid(UUID.randomUUID());
		job.setLastCheckResult(Job.CheckResult.New);
		jobs.insertJob(job);
		long time = 1000L;
		for (String text : texts) {
			Snapshot v = new Snapshot(time += 1000L, text);
			v.setJobId(job.getId());
			versions.saveVersion(job, v);
			job.setKnownVersionId(v.getId());
		}
		jobs.updateJob(job);
		return job;
	}

	private static List<String> texts(VersionStore versions, int jobId) {
		List<String> texts = new ArrayList<>();
		for (int id : versions.listVersionIds(jobId)) {
			texts.add(versions.loadVersion(id).getText());
		}
		return texts;
	}

	@Test
	public void passwordArchiveOfTwoTrackersIsReadBackWithAllVersions() throws Exception {
		SQLiteDatabase source = TestDatabase.open();
		JobDatabase sourceJobs = new JobDatabase(source);
		VersionStore sourceVersions = new VersionStore(source);
		FilterDatabase sourceFilters = new FilterDatabase(source);
		Job news = addTracker(sourceJobs, sourceVersions, "https://example.com/news",
				"Monday: opening", "Tuesday: closed", "Wednesday: open again");
		Job prices = addTracker(sourceJobs, sourceVersions, "https://example.org/prices",
				"Price: 10 EUR", "Price: 12 EUR");
		FilterOptions options = new FilterOptions();
		options.setCaseSensitive(true);
		sourceFilters.insertFilters(prices.getId(), Arrays.asList(
				new FilterFactory2(StringFilter.FilterType.START_AFTER).createFilter("Price:", options)));

		AlertExporter exporter = new AlertExporter(new MacroStore(source, null), sourceFilters,
				sourceVersions);
		exporter.setJobs(Arrays.asList(news, prices));
		exporter.setScope(AlertExporter.ExportScope.All);
		exporter.setPassword("s3cret".toCharArray());
		File file = exporter.exportArchive(tmp.newFolder("export"), QUIET);

		AlertArchive archive = new AlertArchive(file);
		assertTrue(archive.isValid());
		assertTrue(archive.isLocked());
		archive.unlock("wrong".toCharArray());
		try {
			archive.load();
			fail("a wrong password must not read the data");
		} catch (IOException expected) {
		}
		archive = new AlertArchive(file);
		archive.unlock("s3cret".toCharArray());
		assertFalse(archive.isLocked());
		archive.load();
		assertEquals(2, archive.getJobs().size());

		SQLiteDatabase target = TestDatabase.open();
		final JobDatabase targetJobs = new JobDatabase(target);
		VersionStore targetVersions = new VersionStore(target);
		FilterDatabase targetFilters = new FilterDatabase(target);
		archive.matchExistingJobs(new JobProvider() {
			@Override
			public Job findJobByUuid(String guid) {
				return null;
			}

			@Override
			public Job findJobById(int jobId) {
				return null;
			}
		});
		archive.computeNewJobs();
		int imported = archive.applyNewJobs(targetJobs, targetVersions,
				new MacroStore(target, null), targetFilters,
				new IconCache(RuntimeEnvironment.getApplication()), QUIET);

		assertEquals(2, imported);
		List<Job> read = targetJobs.getAllJobs();
		assertEquals(2, read.size());
		Job readNews = read.get(0).getGuid().equals(news.getGuid()) ? read.get(0) : read.get(1);
		Job readPrices = readNews == read.get(0) ? read.get(1) : read.get(0);
		assertEquals("https://example.com/news", readNews.getAddress());
		assertEquals(Arrays.asList("Monday: opening", "Tuesday: closed", "Wednesday: open again"),
				texts(targetVersions, readNews.getId()));
		assertEquals(Arrays.asList("Price: 10 EUR", "Price: 12 EUR"),
				texts(targetVersions, readPrices.getId()));
		assertEquals("Price: 12 EUR",
				targetVersions.loadVersion(readPrices.getKnownVersionId()).getText());
		List<StringFilter> filters = targetFilters.loadFilters(readPrices.getId());
		assertEquals("Price:", filters.get(0).getUncompiledPattern());
		assertTrue(filters.get(0).getFilterSettings().isCaseSensitive());
	}
}
