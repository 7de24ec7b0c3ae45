/*
 * Maps Job objects to and from rows of the SQLite Jobs table and holds the schema migrations for
 * that table. Writes go through jobToValues. Reads select JOB_COLUMNS and decode them by position
 * in jobFromCursor, so the array order and the cursor indexes must change together. Deletion turns
 * foreign key enforcement off around a transaction and hands the job id to a JobListener, so
 * related data can be removed in the same transaction. initTimeCreated back-fills creation times
 * when that column is added.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.net.CollectionUtils;
import app.net.Pair;
import app.store.JobListener;
import app.store.JobStore;
import app.util.Logger2;
import app.util.TextUtils2;
import me.weltevo.jobs.Job;
import me.weltevo.scheduler.TimePeriod;

public class JobDatabase implements JobStore {
	/**
	 * Each entry's position in this array is the cursor index jobFromCursor reads. For example,
	 * tdays is at 25 and deleted at 26, out of schema order, so reordering entries breaks
	 * decoding.
	 */
	public static final String[] JOB_COLUMNS = new String[]{"_id", "ordinal", "name", "freq_wifi",
			"freq_mobile", "address", "lastcheck", "lastcheckerror", "lastresult",
			"lastresultrepeated", "changes", "css", "ua", "al", "knownVersion", "whitelist",
			"blacklist", "numbermatch", "minchange", "flags", "dir", "tstart", "tend", "lm",
			"guid", "tdays", "deleted", "timeCreated"
	};

	public SQLiteDatabase db;

	public JobDatabase(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public void updateJobSettings(Job job, int latestVersion, int unseenChanges) {
		// The Job object is changed before the write, so it keeps the new values even if updateJob
		// returns false.
		job.setUnseenChanges(unseenChanges);
		job.setKnownVersionId(latestVersion);
		updateJob(job);
	}

	@Override
	public Job findByName(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void insertJob(Job job) {
		// An ordinal of zero or less asks for the next position: one past the current maximum, or
		// 0 when the table is empty. With ordinals 0 to 4 stored, the new job gets 5.
		if (job.getOrdinal()<=0) {
			Integer max = maxOrdinal();
			job.setOrdinal( max!=null ? max+1 : 0);
		}
		ContentValues values = jobToValues(job);
		try {
			// The new row id becomes the job's id. On failure the error is logged and the id is
			// left unchanged.
			job.setId((int)this.db.insertOrThrow("Jobs", null, values));
		} catch (SQLException ex) {
			Logger2.logError(2987160870128L, "insert-job", ex);
		}
	}

	@Override
	public boolean updateJob(Job job) {
		// Every update stamps lm with the current time, including updates made through
		// updateJobSettings.
		job.setLastModified(System.currentTimeMillis());
		ContentValues values = jobToValues(job);
		// _id is used as the WHERE key, so it is removed from the values and the row id itself is
		// never rewritten.
		values.remove("_id");
		try {
			int count = this.db.update("Jobs", values, "_id=" + job.getId(), null);
			// _id is the primary key, so more than one matched row is a broken invariant and
			// throws; zero matched rows returns false.
			if (count > 1)
				throw new RuntimeException("updated more than one row: " + count);
			return count == 1;
		} catch(SQLiteConstraintException ex) {
			// knownVersion holds the table's only foreign key, so its value is attached to the
			// logged error.
			Logger2.getInstance().putInt("version-id", job.getKnownVersionId());
			Logger2.logError(92567829980877L, "update-job", ex);
			return false;
		}
	}

	@Override
	public void deleteJob(Job job, JobListener jobListener) {
		deleteJobById(job.getId(), jobListener);
	}

	public final void deleteJobById(int jobId, JobListener jobListener) {
		this.db.execSQL("PRAGMA foreign_keys=OFF;");
		this.db.beginTransaction();
		try {
			this.db.delete("Jobs", "_id=" + jobId, null);
			// The listener runs inside the transaction, so an exception from it also rolls back
			// the job delete.
			jobListener.deleteForJob(jobId);
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
			this.db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public Job getJob(int id) {
		// Returns null when no row has that id.
		return firstJob(this.db.query("Jobs", JOB_COLUMNS, "_id=" + id, null, null, null, "_id ASC"));
	}

	@Override
	public List<Integer> deleteDeletedBefore(long time, JobListener jobListener) {
		// Rows whose deleted time is earlier than the argument are removed one by one, each in its
		// own transaction. Rows with a NULL deleted never match, because a comparison with NULL is
		// not true.
		List<Integer> jobIds = readIds(db.query("Jobs",  new String[]{"_id"}, "deleted<" + time, null, null, null, null));
		for (int jobId : jobIds)
			deleteJobById(jobId, jobListener);
		return jobIds;
	}

	@Override
	public List<Job> getAllJobs() {
		Cursor cur = this.db.query("Jobs", JOB_COLUMNS, null, null, null, null, "_id ASC");
		List<Job> jobs = new ArrayList<Job>(cur.getCount());
		try {
			for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
				jobs.add(jobFromCursor(cur));
			return jobs;
		} finally {
			cur.close();
		}
	}

	public final void initTimeCreated() {
		long now = System.currentTimeMillis();
		// earliest known time per job, capped at now
		String sql = "SELECT j._id, min("
				+ " CASE WHEN j.lastcheck <= 0 THEN 9223372036854775807 ELSE j.lastcheck END,"
				+ " CASE WHEN j.lastcheckerror <= 0 THEN 9223372036854775807 ELSE j.lastcheckerror END,"
				+ " CASE WHEN j.lm <= 0 THEN 9223372036854775807 ELSE j.lm END,"
				+	"min(coalesce(v.time, 9223372036854775807))"
				+ "," + now
				+ ") "
				+ "FROM Jobs j LEFT JOIN Versions v ON v.jobid = j._id "
				+ "GROUP BY j._id ORDER BY j._id";
		// Values of 0 or less count as unset by becoming Long.MAX_VALUE inside min, and a job with
		// no versions contributes the same through coalesce, so min then falls to now. For
		// example, lastcheck 500, lastcheckerror -1, lm 800 and earliest version 300 give 300.
		Cursor cursor = db.rawQuery(sql, new String[]{});
		List<Pair<Integer,Long>> deduced = new ArrayList<>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int jobId = cursor.getInt(0);
			long time;
			// Handles a NULL result by using now; any other value is clamped to now again on the
			// Java side.
			if (cursor.isNull(1))
				time = now;
			else
				time = Math.min(cursor.getLong(1), now);
			deduced.add(new Pair<>(jobId, time));
			cursor.moveToNext();
		}
		cursor.close();
		CollectionUtils.sort(deduced);
		ContentValues values = new ContentValues(1);
		String[] whereArgs = new String[1];
		for (Pair<Integer,Long> job : deduced) {
			whereArgs[0] = job.first.toString();
			values.put("timeCreated", job.second);
			db.update("Jobs", values, "_id=?", whereArgs);
		}
	}

	public void createTable() {
		// -1 marks unset check times and time-window bounds. knownVersion becomes NULL when its
		// Versions row is deleted, provided foreign keys are enforced.
		this.db.execSQL("CREATE TABLE Jobs(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"dir INTEGER NULL DEFAULT NULL," +
				"ordinal INTEGER NOT NULL," +
				"name TEXT," +
				"freq_mobile INTEGER NOT NULL," +
				"freq_wifi INTEGER DEFAULT -1 NOT NULL," +
				"lastcheck INTEGER DEFAULT -1 NOT NULL," +
				"lastcheckerror INTEGER DEFAULT -1 NOT NULL," +
				"lastresult INTEGER NOT NULL," +
				"lastresultrepeated INTEGER DEFAULT 0 NOT NULL," +
				"changes INTEGER DEFAULT 0 NOT NULL," +
				"knownVersion INTEGER NULL," +
				"address TEXT," +
				"css TEXT," +
				"ua TEXT NULL DEFAULT NULL," +
				"al TEXT NULL DEFAULT NULL," +
				"whitelist TEXT NULL DEFAULT NULL," +
				"blacklist TEXT NULL DEFAULT NULL," +
				"numbermatch TEXT NULL DEFAULT NULL," +
				"minchange FLOAT NULL DEFAULT NULL," +
				"tstart INTEGER NULL DEFAULT -1," +
				"tend INTEGER NULL DEFAULT -1," +
				"tdays INTEGER NULL DEFAULT 0," +
				"lm INTEGER NOT NULL," +
				"guid BLOB(16) NOT NULL," +
				"flags INTEGER NOT NULL DEFAULT 0," +
				"deleted INTEGER NULL DEFAULT NULL," +
				"timeCreated INTEGER NULL DEFAULT NULL," +
				"FOREIGN KEY (knownVersion) REFERENCES Versions (_id) ON DELETE SET NULL" +
				");");
	}

	public final Job jobFromCursor(Cursor curJob) {
		int id = curJob.getInt(0);
		int ordinal = curJob.getInt(1);
		String name = curJob.getString(2);
		int frequencyWifi = curJob.getInt(3);
		int frequencyMobile = curJob.getInt(4);
		String address = curJob.getString(5);
		long lastCheckTime = curJob.getLong(6);
		long lastErrorTime = curJob.getLong(7);
		int lastCheckResultOrdinal = curJob.getInt(8);
		int repetition = curJob.getInt(9);
		int unseenChanges = curJob.getInt(10);
		String css = curJob.getString(11);
		String ua = curJob.getString(12);
		String al = curJob.getString(13);

		Job job = new Job(id, address, css);
		job.setOrdinal(ordinal);
		job.setName(name);
		job.setFrequencyWifi(frequencyWifi);
		job.setFrequencyMobile(frequencyMobile);
		job.setLastSuccessfulCheckTime(lastCheckTime);
		job.setLastFailureTime(lastErrorTime);
		// lastresult holds the CheckResult enum ordinal, so reordering that enum changes what
		// stored rows mean. A stored value outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		job.setLastCheckResult(Job.CheckResult.values()[lastCheckResultOrdinal]);
		job.setRepetition(repetition);
		job.setUnseenChanges(unseenChanges);
		job.setUserAgent(ua);
		job.setAcceptLanguage(al);
		// A NULL knownVersion leaves whatever the Job constructor set, and jobToValues writes -1
		// as NULL.
		if (!curJob.isNull(14))
			job.setKnownVersionId(curJob.getInt(14));
		job.setWhitelist(curJob.getString(15));
		job.setBlacklist(curJob.getString(16));
		job.setNumberMatching(curJob.getString(17));
		// minchange is optional: a NULL column keeps the Job's value, and jobToValues only writes
		// non-negative values.
		if (!curJob.isNull(18))
			job.setMinimumChange(curJob.getDouble(18));
		{
			long flags = curJob.getLong(19);
			Job.applyFlags(job, flags);
			// Bit 0x400000 of the stored flags switches the time window on; the same flags value
			// is also passed to Job.applyFlags.
			boolean useTimePeriod = (flags & 0x400000L) != 0;

			// NULL columns fall back to -1 for the folder and window bounds and to 0 for week
			// days.
			int folder = -1;
			if (!curJob.isNull(20))
				folder = curJob.getInt(20);
			job.setFolder(folder);
			int tstart = -1;
			if (!curJob.isNull(21))
				tstart = curJob.getInt(21);
			int tend = -1;
			if (!curJob.isNull(22))
				tend = curJob.getInt(22);
			int tdays = 0;
			if (!curJob.isNull(25))
				tdays = curJob.getInt(25);
			TimePeriod tp = new TimePeriod(tstart, tend, 0);
			tp.setTimeEnabled(useTimePeriod);
			tp.setWeekDays(tdays);
			job.setTimePeriod(tp);
		}
		job.setLastModified(curJob.getLong(23));
		job.setGuid(TextUtils2.uuidFromBytes(curJob.getBlob(24)));

		if (!curJob.isNull(26))
			job.setDeadline(curJob.getLong(26));

		if (!curJob.isNull(27))
			job.setTimeCreated(curJob.getLong(27));

		// Rows without a name get one derived from the address on each load; the derived name is
		// not written back here.
		if (job.getName()==null)
			deriveName(job);
		return job;
	}

	public final ContentValues jobToValues(Job job) {
		ContentValues values = new ContentValues();
		values.put("ordinal", job.getOrdinal());
		values.put("name", job.getName());
		values.put("freq_wifi", job.getFrequencyWifi());
		values.put("freq_mobile", job.getFrequencyMobile());
		values.put("lastcheck", job.getLastSuccessfulCheckTime());
		values.put("lastcheckerror", job.getLastFailureTime());
		values.put("lastresult", job.getLastCheckResult().ordinal());
		values.put("lastresultrepeated", job.getRepetition());
		values.put("changes", job.getUnseenChanges());
		int knownVersion = job.getKnownVersionId();
		// -1 means no known version and is stored as NULL, so the foreign key to Versions is not
		// checked against a row that does not exist.
		if (knownVersion == -1)
			values.putNull("knownVersion");
		else
			values.put("knownVersion", knownVersion);
		values.put("address", job.getAddress());
		values.put("css", job.getCss());
		values.put("whitelist", job.getWhitelist());
		values.put("blacklist", job.getBlacklist());
		values.put("numbermatch", job.getNumberMatching());
		// A negative minimum change is left out. On insert the column stays NULL; on update the
		// stored value is kept.
		if (job.getMinimumChange()>=0)
			values.put("minchange", job.getMinimumChange());
		values.put("flags", Job.encodeFlags(job));
		// ua and al are likewise written only when set, so setting them to null on a job does not
		// clear a stored value on update.
		if (job.getUserAgent()!=null)
			values.put("ua", job.getUserAgent());
		if (job.getAcceptLanguage()!=null)
			values.put("al", job.getAcceptLanguage());

		values.put("dir", job.getFolder());
		TimePeriod tp = job.getTimePeriod();
		values.put("tstart", tp.getStartTime());
		values.put("tend", tp.getEndTime());
		values.put("tdays", tp.getWeekDays());
		values.put("lm", job.getLastModified());
		values.put("guid", TextUtils2.uuidToBytes(job.getGuid()));
		// The deleted column holds the job's deadline, which deleteDeletedBefore compares against
		// its argument.
		values.put("deleted", job.getDeadline());
		values.put("timeCreated", job.getTimeCreated());

		return values;
	}

	public Integer maxOrdinal() {
		Cursor cursor = this.db.rawQuery("SELECT MAX(ordinal) FROM Jobs", null);
		try {
			cursor.moveToFirst();
			// MAX over an empty table yields one row holding NULL, which is returned as null.
			return cursor.isNull(0) ? null : cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	public static List<Integer> readIds(Cursor cur) {
		try {
			List<Integer> ids = new ArrayList<Integer>();
			// Starting from the position before the first row, moveToNext visits every row,
			// including the first.
			while (cur.moveToNext())
				ids.add(cur.getInt(0));
			return ids;
		} finally {
			cur.close();
		}
	}

	public final Job firstJob(Cursor curJob) {
		try {
			curJob.moveToFirst();
			// Only the first row is used; callers pass a query on the primary key.
			return curJob.isAfterLast() ? null : jobFromCursor(curJob);
		} finally {
			curJob.close();
		}
	}

	public final void deriveName(Job job) {
		// A job with neither a name nor an address keeps a null name.
		if (job.getAddress() != null)
			job.setName(Job.buildName(job.getAddress()));
	}

	public void migrateAddTdaysDeleted() {
		// Each migration assumes its columns do not exist yet, so running it twice fails with a
		// duplicate column error.
		this.db.execSQL("ALTER TABLE Jobs ADD COLUMN tdays INTEGER NULL DEFAULT 0;");
		this.db.execSQL("ALTER TABLE Jobs ADD COLUMN deleted INTEGER NULL DEFAULT NULL;");
	}

	public void migrateAddTimeCreated() {
		this.db.execSQL("ALTER TABLE Jobs ADD COLUMN timeCreated INTEGER NULL DEFAULT NULL");
		// Runs right after the column is added, so existing rows get a creation time instead of
		// NULL.
		initTimeCreated();
	}

	public void migrateAddLastcheckError() {
		this.db.execSQL("ALTER TABLE Jobs ADD COLUMN lastcheckerror INTEGER DEFAULT -1 NOT NULL;");
		this.db.execSQL("ALTER TABLE Jobs ADD COLUMN lastresultrepeated INTEGER DEFAULT 0 NOT NULL;");
	}

	public void migrateFrequencyToSeconds() {
		// Converts stored frequencies to seconds, while values of 0 or below stay as they are. For
		// example, 15 becomes 900 but -1 stays -1.
		this.db.execSQL("UPDATE Jobs SET freq_wifi = freq_wifi*60 WHERE freq_wifi>0;");
		this.db.execSQL("UPDATE Jobs SET freq_mobile = freq_mobile*60 WHERE freq_mobile>0;");
	}

	public void migrateAddDirAndWindow() {
		this.db.execSQL("ALTER TABLE Jobs ADD COLUMN dir INTEGER NULL DEFAULT NULL;");
		this.db.execSQL("ALTER TABLE Jobs ADD COLUMN tstart INTEGER NULL DEFAULT -1;");
		this.db.execSQL("ALTER TABLE Jobs ADD COLUMN tend INTEGER NULL DEFAULT -1;");
		this.db.execSQL("ALTER TABLE Jobs ADD COLUMN lm INTEGER NOT NULL DEFAULT 0;");
		// Existing rows get the migration time as their last-modified value, replacing the 0
		// default.
		this.db.execSQL("UPDATE Jobs SET lm = " + System.currentTimeMillis() + ";");
	}

	public void migrateFrequencyZeroToMinus2() {
		// Only frequencies that are exactly zero change; every other value is kept.
		this.db.execSQL("UPDATE Jobs SET freq_wifi = -2  WHERE freq_wifi = 0;");
		this.db.execSQL("UPDATE Jobs SET freq_mobile = -2  WHERE freq_mobile = 0;");
	}

	public void migrateAddGuid() {
		this.db.execSQL("ALTER TABLE Jobs ADD COLUMN guid BLOB(16);");
		// Every existing row gets a random 16-byte guid. The column is added without NOT NULL
		// because SQLite's ALTER TABLE cannot add a NOT NULL column without a non-null default.
		this.db.execSQL("UPDATE Jobs SET guid = RANDOMBLOB(16) WHERE guid IS NULL");
	}
}
