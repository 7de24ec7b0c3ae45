package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.net.HtmlEditor;
import app.store.Snapshot;
import me.weltevo.diff.PageDiffTracker;
import me.weltevo.jobs.Job;

@RunWith(RobolectricTestRunner.class)
public class VersionStoreTest {

	private static Snapshot save(VersionStore versions, Job job, long time, String text) {
		Snapshot v = new Snapshot(time, text);
		v.setJobId(job.getId());
		versions.saveVersion(job, v);
		return v;
	}

	@Test
	public void versionsAreSavedOnceLoadedAndBrowsed() throws Exception {
		SQLiteDatabase db = TestDatabase.open();
		Job job = TestDatabase.insertJob(new JobDatabase(db), "https://example.com/");
		VersionStore versions = new VersionStore(db);
		String longText = "Opening hours: Monday to Friday 9-17, Saturday 10-14";

		Snapshot first = new Snapshot(1000L, longText);
		first.setJobId(job.getId());
		first.setUrl("https://example.com/final");
		HtmlEditor links = new HtmlEditor();
		links.addLink(0, 7, "https://example.com/hours");
		first.setJson(links);
		versions.saveVersion(job, first);
		Snapshot same = save(versions, job, 2000L, longText);
		Snapshot changed = save(versions, job, 3000L, "Closed until further notice");

		assertEquals(first.getId(), same.getId());
		assertEquals(Arrays.asList(first.getId(), changed.getId()), versions.listVersionIds(job.getId()));
		Snapshot loaded = versions.loadVersion(first.getId());
		assertEquals(longText, loaded.getText());
		assertEquals(1000L, loaded.getTime());
		assertEquals("https://example.com/final", loaded.getUrl());
		assertEquals("https://example.com/hours", loaded.getJson().getMarks().get(0).getValue());
		assertEquals(changed.getId(), versions.loadLatestForJob(job.getId()).getId());
		assertEquals(first.getId(), versions.loadPreviousVersion(changed.getId()).getId());
		assertEquals(1, versions.countNewer(first.getId()));

		PageDiffTracker tracker = new PageDiffTracker();
		tracker.initialize(versions, job.getAddress(), job.getId());
		assertEquals(changed.getId(), tracker.getToVersion());
		assertEquals(first.getId(), tracker.getFromVersion());
		assertTrue(tracker.getDifference().getInsertedText(" ", 10).contains("Closed"));
		tracker.goToPrevious();
		assertEquals(first.getId(), tracker.getToVersion());
		assertTrue(tracker.hasNext());
		tracker.goToNext();
		assertEquals(changed.getId(), tracker.getToVersion());
		assertEquals(first.getId(), tracker.getFromVersion());
	}

	@Test
	public void retentionPurgesOldVersionsButKeepsProtectedAndSeenOnes() {
		SQLiteDatabase db = TestDatabase.open();
		JobDatabase jobs = new JobDatabase(db);
		Job job = TestDatabase.insertJob(jobs, "https://example.com/");
		VersionStore versions = new VersionStore(db);
		Snapshot old = save(versions, job, 1000L, "first");
		Snapshot protectedOne = save(versions, job, 2000L, "second");
		Snapshot seen = save(versions, job, 3000L, "third");
		Snapshot recent = save(versions, job, System.currentTimeMillis(), "fourth");
		versions.setFlag(protectedOne.getId(), true);
		jobs.updateJobSettings(job, seen.getId(), 1);

		int purged = versions.deleteOldVersions(1, Collections.<Job>emptyList());

		assertEquals(1, purged);
		assertNull(versions.loadVersion(old.getId()));
		assertTrue(versions.loadVersion(protectedOne.getId()).isDeleted());
		assertNotNull(versions.loadVersion(seen.getId()));
		assertNotNull(versions.loadVersion(recent.getId()));

		versions.setFlag(protectedOne.getId(), false);
		assertFalse(versions.loadVersion(protectedOne.getId()).isDeleted());
		assertEquals(1, versions.deleteOldVersions(1, Collections.<Job>emptyList()));
		assertEquals(0, versions.deleteOldVersions(1, Collections.singletonList(job)));
	}
}
