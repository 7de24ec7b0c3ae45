package me.weltevo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.jobs.DiffJobResult;
import app.store.Snapshot;
import me.weltevo.diff.Difference;

@RunWith(RobolectricTestRunner.class)
public class UnseenChangesStoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static DiffJobResult change(Job job, int versionId, String before, String after) {
		DiffJobResult result = new DiffJobResult(job);
		Difference diff = new Difference(before, after);
		diff.computeDiffs();
		result.setSecondaryDiff(diff);
		Snapshot version = new Snapshot(result.getTimestamp(), after);
		version.setId(versionId);
		result.setSnapshot(version);
		result.setFinalUrl("https://example.com/final");
		result.setScore(42.0);
		return result;
	}

	@Test
	public void unseenChangesAreKeptAcrossARestartOfTheStore() {
		File file = new File(folder.getRoot(), "unseen.ser");
		Job job = new Job(7, "https://example.com/", "#main");
		job.setGuid(UUID.randomUUID());
		Job other = new Job(8, "https://example.org/", "#main");
		other.setGuid(UUID.randomUUID());
		UnseenChangesStore store = new UnseenChangesStore(file);
		store.recordChange(change(job, 11, "old price 10", "new price 12"));
		store.recordChange(change(other, 20, "a", "b"));
		store.recordChange(change(job, 12, "new price 12", "new price 14"));

		UnseenChangesStore restarted = new UnseenChangesStore(file);
		assertEquals(2, restarted.copyAll().size());
		UnseenChanges unseen = restarted.findByJobId(job.getId());
		assertEquals(12, unseen.getNewestVersion());
		assertEquals(2, unseen.countUnseen());
		assertEquals("https://example.com/final", unseen.getFinalUrl());
		assertEquals(job.getGuid().toString(), unseen.getGuid());
		assertTrue(unseen.getDifference().getInsertedText(" ", 10).contains("14"));
		assertTrue(unseen.hasUnacknowledged());

		assertTrue(restarted.acknowledge(job.getId(), 12));
		UnseenChangesStore reread = new UnseenChangesStore(file);
		reread.ensureLoaded();
		assertFalse(reread.findByJobId(job.getId()).hasUnacknowledged());
		restarted.removeJobs(Collections.singletonList(other.getId()));
		UnseenChangesStore again = new UnseenChangesStore(file);
		again.ensureLoaded();
		assertNull(again.findByJobId(other.getId()));
		assertEquals(1, again.copyAll().size());
	}
}
