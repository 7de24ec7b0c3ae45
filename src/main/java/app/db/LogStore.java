/*
 * Reads and writes job log records in the Log table, grouped per job into numbered batches of
 * ordered entries. A caller gets a fresh batch number from nextBatch, inserts records carrying
 * that job, batch and entry number, and later reads them back with listBatches and loadEntries or
 * removes them by batch or by age. Rows are keyed by job, batch and entry, and the foreign key
 * cascade removes them together with their job.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.logs.LogRecord;
import app.logs.LogStore2;
import app.util.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class LogStore implements LogStore2 {
	public SQLiteDatabase db;
	public boolean debug;

	public LogStore(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public boolean isDebugEnabled() {
		return this.debug;
	}

	@Override
	public List<Integer> listBatches(int jobId) {
		String[] cols = new String[] { "batch" };
		String sel = "job=" + jobId;
		// The distinct query returns each batch number once, sorted ascending; a job with no logs
		// yields an empty list.
		Cursor cur = this.db.query(true, "Log", cols, sel, null, null, null, "batch", null);
		try {
			cur.moveToFirst();
			List res = new ArrayList();
			while (!cur.isAfterLast()) {
				res.add(Integer.valueOf(cur.getInt(0)));
				cur.moveToNext();
			}
			return res;
		} finally {
			cur.close();
		}
	}

	@Override
	public List<LogRecord> loadEntries(int jobId, int batchId) {
		Cursor cur = this.db.query("Log", new String[] { "entry", "time", "level", "msg", "param1", "param2", "param3" }, "job=" + jobId + " AND batch=" + batchId, null, null, null,
				"entry");
		List res = new ArrayList();
		try {
			cur.moveToFirst();
			// Unlike listBatches, an empty batch gives null rather than an empty list, so callers
			// must check for null.
			if (cur.isAfterLast()) {
				return null;
			}
			while (!cur.isAfterLast()) {
				LogRecord e = readEntry(cur);
				e.setJob(jobId);
				e.setBatch(batchId);
				res.add(e);
				cur.moveToNext();
			}
			return res;
		} finally {
			cur.close();
		}
	}

	/**
	 * Reads columns by position, so the projection in loadEntries must keep the order entry, time,
	 * level, msg, param1, param2, param3; job and batch are set by the caller.
	 */
	public final LogRecord readEntry(Cursor cur) {
		int i = 0;
		int entry = cur.getInt(i++);
		long time = cur.getLong(i++);
		int level = cur.getInt(i++);
		String msg = cur.getString(i++);
		String p1 = cur.getString(i++);
		String p2 = cur.getString(i++);
		String p3 = cur.getString(i++);
		LogRecord e = new LogRecord();
		e.setEntry(entry);
		e.setTime(time);
		e.setLevel(level);
		e.setMsg(msg);
		e.setParam1(p1);
		e.setParam2(p2);
		e.setParam3(p3);
		return e;
	}

	@Override
	public int nextBatch(int jobId) {
		String sql = "SELECT MAX(batch) FROM Log WHERE job=" + jobId;
		Cursor cur = this.db.rawQuery(sql, null);
		try {
			cur.moveToFirst();
			// MAX over zero rows still returns one row holding NULL, which maps to batch 0; a job
			// whose highest batch is 3 gets 4.
			if (cur.isAfterLast()) {
				throw new RuntimeException("after last");
			}
			if (cur.isNull(0)) {
				return 0;
			}
			return cur.getInt(0) + 1;
		} finally {
			cur.close();
		}
	}

	@Override
	public void deleteEntry(int jobId, int batchId) {
		this.db.delete("Log", "job=" + jobId + " AND batch=" + batchId, null);
	}

	public final ContentValues toValues(LogRecord e) {
		ContentValues cv = new ContentValues();
		cv.put("job", Integer.valueOf(e.getJob()));
		cv.put("batch", Integer.valueOf(e.getBatch()));
		cv.put("entry", Integer.valueOf(e.getEntry()));
		cv.put("time", Long.valueOf(e.getTime()));
		cv.put("level", Integer.valueOf(e.getLevel()));
		cv.put("msg", e.getMsg());
		cv.put("param1", e.getParam1());
		cv.put("param2", e.getParam2());
		cv.put("param3", e.getParam3());
		return cv;
	}

	@Override
	public void insert(LogRecord entry) {
		ContentValues cv = toValues(entry);
		try {
			// A repeated job, batch and entry triple violates the primary key; the exception is
			// logged and the record dropped instead of propagating.
			this.db.insertOrThrow("Log", null, cv);
		} catch (SQLException ex) {
			Logger2.logError(209270217991089L, "insert-log", ex);
		}
	}

	public void createTable() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append("Log").append("(");
		sql.append("job").append(" INTEGER NOT NULL");
		sql.append(",").append("batch").append(" INTEGER NOT NULL");
		sql.append(",").append("entry").append(" INTEGER NOT NULL");
		sql.append(",").append("time").append(" INTEGER NOT NULL");
		// Level defaults to the java.util.logging INFO value, 800.
		sql.append(",").append("level").append(" INTEGER NOT NULL DEFAULT ").append(Level.INFO.intValue());
		sql.append(",").append("msg").append(" TEXT NOT NULL");
		sql.append(",").append("param1").append(" TEXT NULL DEFAULT NULL");
		sql.append(",").append("param2").append(" TEXT NULL DEFAULT NULL");
		sql.append(",").append("param3").append(" TEXT NULL DEFAULT NULL");
		sql.append(",PRIMARY KEY (job, batch,entry)");
		sql.append(",FOREIGN KEY (job) REFERENCES Jobs (_id) ON DELETE CASCADE");
		sql.append(");");
		this.db.execSQL(sql.toString());
	}

	public int deleteOlderThan(int days) {
		// The 24L factor makes the arithmetic long, so large day counts do not overflow int; 7
		// days gives a cutoff 604,800,000 ms before now.
		long then = System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L;
		String whereClause = "time<" + then;
		int r = this.db.delete("Log", whereClause, null);
		if (r > 0) {
			System.out.println("Deleted " + r + " old log entries");
		}
		return r;
	}
}
