package app.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

import me.weltevo.jobs.Job;

/**
 * An in-memory database with the app's five tables, built as DatabaseHelper.onCreate builds them.
 */
public final class TestDatabase {
	private TestDatabase() {
	}

	public static SQLiteDatabase open() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("PRAGMA foreign_keys=ON;");
		new JobDatabase(db).createTable();
		new VersionStore(db).createTable();
		new MacroStore(db, null).createTable();
		new LogStore(db).createTable();
		new FilterDatabase(db).createTable();
		return db;
	}

	static Job insertJob(JobDatabase jobs, String address) {
		Job job = new Job(-1, address, "#main");
		job.setGuid(UUID.randomUUID());
		job.setLastCheckResult(Job.CheckResult.New);
		jobs.insertJob(job);
		return job;
	}
}
