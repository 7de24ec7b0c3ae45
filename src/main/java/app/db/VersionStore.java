/*
 * Stores snapshots of each job's content in the Versions table, one row per captured version, and
 * answers questions about their order in time. Text is UTF-8 encoded and deflated when longer than
 * 32 characters; flag value 2 marks compression and flag value 1 marks a deleted version, and
 * readVersion with decodeData reverses this. saveVersion avoids duplicate rows by reusing a
 * version at the same time, or a neighbouring one with matching text, and only otherwise calls
 * insertVersion. The age-based cleanups keep rows with flag value 1 set, while deleteForJob and
 * deleteVersion remove rows regardless of flags.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.net.HtmlEditor;
import app.util.Logger2;
import app.util.TextUtils2;
import app.store.JobListener;
import app.store.Snapshot;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.weltevo.jobs.Job;

public class VersionStore implements JobListener {
	public SQLiteDatabase db;
	/**
	 * Order matters: readVersion reads these by position, so a new column must be appended here
	 * and read at the matching index.
	 */
	public String[] columns = { "_id", "jobid", "data", "time", "flags", "url", "log", "json" };

	public VersionStore(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public List<Integer> listVersionIds(int jobId) {
		Cursor cur = this.db.query("Versions", new String[] { "_id" }, "jobid=" + jobId, null, null, null, "time");
		List res = new ArrayList();
		try {
			cur.moveToFirst();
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
	public Snapshot loadVersion(int xid) {
		String sel = "_id=" + xid;
		Cursor cur = this.db.query("Versions", this.columns, sel, null, null, null, null);
		try {
			cur.moveToFirst();
			if (cur.isAfterLast()) {
				return null;
			}
			return readVersion(cur);
		} finally {
			cur.close();
		}
	}

	@Override
	public int deleteBefore(int jobId, long time) {
		// Only rows without flag value 1 are removed, so versions marked as deleted survive this
		// time cutoff.
		String sel = "jobid=" + jobId + " AND time<" + time + " AND flags&1=0";
		return this.db.delete("Versions", sel, null);
	}

	@Override
	public int deleteOldVersions(int days, Collection<Job> retain) {
		long then = System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L;
		// Besides the age cutoff and flag value 1, a row is only removed when its job's
		// knownVersion is larger than its id: with knownVersion 50, version 49 can go but 50 and
		// later stay. Jobs in retain are excluded entirely.
		String sel = "time<" + then + " AND flags&1=0 AND (SELECT knownVersion FROM Jobs job WHERE job._id=jobid) > _id";
		if (!retain.isEmpty()) {
			sel = sel + " AND jobid NOT IN (" + joinIds(retain) + ")";
		}
		int res = this.db.delete("Versions", sel, null);
		if (res > 0) {
			System.out.println("Deleted " + res + " old versions");
		}
		return res;
	}

	@Override
	public void deleteForJob(int jobId) {
		String sel = "jobid=" + jobId;
		this.db.delete("Versions", sel, null);
	}

	@Override
	public void deleteVersion(long xid) {
		String sel = "_id=" + xid;
		this.db.delete("Versions", sel, null);
	}

	@Override
	public Snapshot loadLatestForJob(int jobId) {
		String sel = "jobid=" + jobId;
		// Ordered newest first and limited to one row.
		Cursor cur = this.db.query("Versions", this.columns, sel, null, null, null, "time DESC", "1");
		try {
			cur.moveToFirst();
			if (cur.isAfterLast()) {
				return null;
			}
			return readVersion(cur);
		} finally {
			cur.close();
		}
	}

	@Override
	public Snapshot loadPreviousVersion(int xid) {
		// findAdjacentId returns -1 when the same job has no earlier version.
		int id = findAdjacentId(xid, true);
		if (id == -1) {
			return null;
		}
		return loadVersion(id);
	}

	@Override
	public boolean hasVersions(int xid) {
		Cursor cur = this.db.query("Versions", new String[] { "jobid" }, "_id=" + xid, null, null, null, null);
		try {
			// True only when a version row with this id exists.
			return cur.getCount() > 0;
		} finally {
			cur.close();
		}
	}

	@Override
	public int countNewer(int xid) {
		// The self-join counts versions of the same job with a strictly later time; an unknown id
		// gives 0.
		String sql = "SELECT COUNT(*) FROM Versions v1, Versions v2 WHERE v1.jobid=v2.jobid AND v1._id=" + xid + " AND v1.time<v2.time";
		Cursor cur = this.db.rawQuery(sql, null);
		try {
			cur.moveToFirst();
			return cur.getInt(0);
		} finally {
			cur.close();
		}
	}

	public final void createIndex() {
		// IF NOT EXISTS lets this run again during upgrades without error; the index serves the
		// jobid and time lookups used throughout this class.
		this.db.execSQL("CREATE INDEX IF NOT EXISTS idx_versions_jobid_time ON versions(jobid, time);");
	}

	public void createTable() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append("Versions").append("(").append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");

		sb.append(",").append("jobid").append(" INTEGER NOT NULL");

		sb.append(",").append("time").append(" INTEGER NOT NULL");

		sb.append(",").append("data").append(" BLOB NOT NULL");

		sb.append(",").append("flags").append(" INTEGER").append(" DEFAULT ").append(0).append(" NOT NULL");

		sb.append(",").append("url").append(" TEXT NULL DEFAULT NULL");

		sb.append(",").append("log").append(" INTEGER NULL DEFAULT NULL");

		sb.append(",").append("json").append(" TEXT NULL DEFAULT NULL");

		sb.append(",FOREIGN KEY (jobid) REFERENCES Jobs (").append("_id").append(") ");
		sb.append(" ON DELETE CASCADE");

		sb.append(");");
		this.db.execSQL(sb.toString());
		createIndex();
	}

	public final Snapshot readVersion(Cursor cur) {
		int i = 0;
		int id = cur.getInt(i++);
		int jobId = cur.getInt(i++);
		byte[] data = cur.getBlob(i++);
		long time = cur.getLong(i++);
		int flags = cur.getInt(i++);
		boolean deleted = (flags & 0x1) != 0;
		String url = cur.getString(i++);
		String str = decodeData(data, flags);
		Snapshot r = new Snapshot(time, str);
		r.setId(id);
		r.setJobId(jobId);
		r.setDeleted(deleted);
		r.setUrl(url);
		// The log and json columns may be NULL, for example on rows written without that data, and
		// the matching snapshot fields then stay unset; JSON that fails to parse is treated the
		// same way.
		int idx = i++;
		if (!cur.isNull(idx)) {
			r.setLogId(cur.getInt(idx));
		}
		idx = i++;
		if (!cur.isNull(idx)) {
			try {
				JSONObject json = new JSONObject(cur.getString(idx));
				r.setJson(HtmlEditor.fromJson(json));
			} catch (JSONException ex) {
				// unreadable JSON is left out
			}
		}
		return r;
	}

	public void addLogColumn() {
		this.db.execSQL("ALTER TABLE Versions ADD COLUMN log INTEGER NULL DEFAULT NULL;");
	}

	public void addJsonColumn() {
		this.db.execSQL("ALTER TABLE Versions ADD COLUMN json TEXT NULL DEFAULT NULL;");
	}

	public void recreateIndex() {
		createIndex();
	}

	public final Snapshot findAdjacent(int jobId, long time, boolean previous) {
		// Matches only times strictly earlier or later than the given one; the ordering puts the
		// nearest version first, and only that row is read.
		String sql = "jobid=" + jobId + " AND time" + (previous ? "<" : ">") + time;
		Cursor cur = this.db.query("Versions", this.columns, sql, null,
				null, null, "time" + (previous ? " DESC" : " ASC"));
		try {
			cur.moveToFirst();
			if (cur.isAfterLast()) {
				return null;
			}
			return readVersion(cur);
		} finally {
			cur.close();
		}
	}

	public final int findAdjacentId(int xid, boolean previous) {
		String sql = "SELECT v2._id FROM Versions v1, Versions v2 WHERE v1.jobid=v2.jobid AND v1._id=" + xid + " AND v2.time"
				+ (previous ? "<" : ">") + "v1.time ORDER BY v2.time" + (previous ? " DESC" : " ASC") + " LIMIT 1";
		Cursor cur = this.db.rawQuery(sql, null);
		try {
			cur.moveToFirst();
			if (cur.isAfterLast()) {
				return -1;
			}
			return cur.getInt(0);
		} finally {
			cur.close();
		}
	}

	public final void putData(String str, int flags, ContentValues cv) {
		byte[] data;
		// Length is counted in chars: a 10-character string is stored raw with flag value 2
		// cleared by the mask -3, while a 40-character one is deflated and gets flag value 2.
		boolean compress = str.length() > 32;
		try {
			data = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Error(e);
		}
		if (compress) {
			data = TextUtils2.deflate(data);
			flags |= 2;
		} else {
			flags &= -3;
		}
		cv.put("data", data);
		cv.put("flags", Integer.valueOf(flags));
	}

	@Override
	public void insertVersion(Job job, Snapshot v) {
		// Jobs with a deadline get no stored versions, and v keeps its current id.
		if (job.hasDeadline()) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("jobid", Integer.valueOf(v.getJobId()));
		cv.put("time", Long.valueOf(v.getTime()));
		boolean deleted = v.isDeleted();
		cv.put("url", v.getUrl());
		// A negative log id means none, which leaves the column NULL.
		if (v.getLogId() >= 0) {
			cv.put("log", Integer.valueOf(v.getLogId()));
		}
		int flags = 0;
		if (deleted) {
			flags |= 1;
		}
		putData(v.getText(), flags, cv);
		HtmlEditor json = v.getJson();
		// JSON is stored only when there are marks to keep.
		if ((json != null) && (!json.getMarks().isEmpty())) {
			try {
				cv.put("json", json.toJsonObject().toString());
			} catch (JSONException ex) {
				throw new Error(ex);
			}
		}
		try {
			// The row id is narrowed to int; if the insert fails, the error is logged and v keeps
			// its previous id.
			int id = (int) this.db.insertOrThrow("Versions", null, cv);
			v.setId(id);
		} catch (SQLException ex) {
			Logger2.logError(2089294232573L, "insert-version", ex);
		}
	}

	@Override
	public void saveVersion(Job job, Snapshot version) {
		int jobId = job.getId();
		long time = version.getTime();
		// Reuse order: a row at exactly this time, then the previous row if its text matches, then
		// the next row if its text matches, otherwise a new row. Example: with rows at 100 holding
		// text A and at 300 holding text B, saving B at 200 moves the 300 row to time 200 and
		// reuses its id, while saving A at 200 reuses the 100 row unchanged.
		Snapshot compare = findByTime(jobId, time);
		int verId;
		if (compare == null) {
			compare = findAdjacent(jobId, time, true);
			if ((compare == null) || (!TextUtils2.equalsNullSafe(compare.getText(), version.getText()))) {
				Snapshot next = findAdjacent(jobId, time, false);
				if ((next == null) || (!TextUtils2.equalsNullSafe(next.getText(), version.getText()))) {
					insertVersion(job, version);
					return;
				}
				// same text as the following version: move that one back in time
				ContentValues cv = new ContentValues();
				cv.put("time", Long.valueOf(time));
				this.db.update("Versions", cv, "_id=" + next.getId(), null);
				verId = next.getId();
			} else {
				verId = compare.getId();
			}
		} else {
			verId = compare.getId();
		}
		version.setId(verId);
	}

	public final String joinIds(Collection<Job> retain) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Job j : retain) {
			if (first) {
				first = false;
			} else {
				sb.append(", ");
			}
			// Produces a comma-separated list such as "3, 7" for the NOT IN clause.
			sb.append(Integer.valueOf(j.getId()));
		}
		return sb.toString();
	}

	public final String decodeData(byte[] data, int flags) {
		boolean compressed = (flags & 0x2) != 0;
		if (compressed) {
			data = TextUtils2.inflate(data);
		}
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Error(e);
		}
	}

	public final void updateFlag(long xid, int n, boolean b) {
		// Sets or clears bit n inside SQL without reading the row first: for n=0, b true appends
		// |1 and b false appends &-2, leaving the other bits unchanged.
		String sql = "UPDATE Versions SET flags=flags" + (b ? "|" : "&") + (b ? 1 << n : ~(1 << n)) + " WHERE _id=" + xid;
		this.db.execSQL(sql);
	}

	@Override
	public void setFlag(long xid, boolean deleted) {
		// Bit 0 is flag value 1, which readVersion reads as the deleted marker.
		updateFlag(xid, 0, deleted);
	}

	public Snapshot findByTime(int jobId, long time) {
		String sel = "jobid=" + jobId + " AND time=" + time;
		Cursor cur = this.db.query("Versions", this.columns, sel, null, null, null, null);
		try {
			cur.moveToFirst();
			if (cur.isAfterLast()) {
				return null;
			}
			return readVersion(cur);
		} finally {
			cur.close();
		}
	}
}
