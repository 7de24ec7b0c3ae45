package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.logs.LogRecord;
import me.weltevo.jobs.Job;

@RunWith(RobolectricTestRunner.class)
public class LogStoreTest {

	private static LogRecord record(Job job, int batch, int entry, String msg, String param) {
		LogRecord r = new LogRecord();
		r.setJob(job.getId());
		r.setBatch(batch);
		r.setEntry(entry);
		r.setTime(1000L + entry);
		r.setLevel(Level.INFO.intValue());
		r.setMsg(msg);
		r.setParam1(param);
		return r;
	}

	@Test
	public void checkLogBatchesAreStoredAndReadBack() {
		SQLiteDatabase db = TestDatabase.open();
		Job job = TestDatabase.insertJob(new JobDatabase(db), "https://example.com/");
		LogStore logs = new LogStore(db);

		int first = logs.nextBatch(job.getId());
		logs.insert(record(job, first, 0, "check_start", "https://example.com/"));
		logs.insert(record(job, first, 1, "check_nochanges", null));
		int second = logs.nextBatch(job.getId());
		logs.insert(record(job, second, 0, "check_start", "https://example.com/"));

		assertEquals(0, first);
		assertEquals(1, second);
		assertEquals(Arrays.asList(0, 1), logs.listBatches(job.getId()));
		List<LogRecord> entries = logs.loadEntries(job.getId(), first);
		assertEquals(2, entries.size());
		assertEquals("check_start", entries.get(0).getMsg());
		assertEquals("https://example.com/", entries.get(0).getParam1());
		assertEquals("check_nochanges", entries.get(1).getMsg());
		assertEquals(job.getId(), entries.get(1).getJob());
		assertEquals(first, entries.get(1).getBatch());

		logs.deleteEntry(job.getId(), first);
		assertNull(logs.loadEntries(job.getId(), first));
		assertEquals(Arrays.asList(1), logs.listBatches(job.getId()));
	}
}
