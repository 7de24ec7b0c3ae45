/*
 * Opens the app's SQLite file at schema version 22 and hands out one store object per table, all
 * sharing the same database connection. Callers must run initStores before using the getters,
 * because until then the fields stay null unless a create or upgrade callback has filled them.
 * getWritableDatabase inside initStores first triggers onCreate or onUpgrade, which build
 * temporary stores on the callback's handle, and initStores then replaces them. onOpen turns on
 * foreign keys so the ON DELETE CASCADE clauses in the store tables take effect.
 */
package app.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import app.keystore.KeyStore2;
import app.support.AppSettings;

import java.util.logging.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Passed through to MacroStore, which uses it to encrypt and decrypt macro content.
	 */
	public final KeyStore2 crypto;
	public VersionStore versions;
	public JobDatabase jobs;
	public MacroStore macros;
	public FilterDatabase store;
	public Context context;
	public SQLiteDatabase database;
	public LogStore logs;

	public DatabaseHelper(Context context, KeyStore2 crypto) {
		super(context, "webchecker.sql", null, 22);
		this.context = context;
		this.crypto = crypto;
	}

	public MacroStore getMacroStore() {
		return this.macros;
	}

	public VersionStore getVersionStore() {
		return this.versions;
	}

	public void initStores() {
		// Opening the database here runs onCreate or onUpgrade when the file is new or older than
		// version 22, before the stores below are built.
		this.database = getWritableDatabase();
		this.jobs = new JobDatabase(this.database);
		this.versions = new VersionStore(this.database);
		this.macros = new MacroStore(this.database, this.crypto);
		this.logs = new LogStore(this.database);
		this.store = new FilterDatabase(this.database);
	}

	public FilterDatabase getStore() {
		return this.store;
	}

	public JobDatabase getJobStore() {
		return this.jobs;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The whole schema is built in one transaction, so a failure in any createTable leaves no
		// partial tables behind.
		db.beginTransaction();
		try {
			this.jobs = new JobDatabase(db);
			this.versions = new VersionStore(db);
			this.macros = new MacroStore(db, this.crypto);
			this.logs = new LogStore(db);
			this.store = new FilterDatabase(db);
			this.jobs.createTable();
			this.versions.createTable();
			this.macros.createTable();
			this.logs.createTable();
			this.store.createTable();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// going from 17 to 18 is tolerated without a migration
		if (newVersion == 18 && oldVersion == 17) {
			return;
		}
		super.onDowngrade(db, oldVersion, newVersion);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		Logger log = Logger.getLogger("weltevo::DB");
		log.info("opening database");
		super.onOpen(db);
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger log = Logger.getLogger("weltevo::DB");
		log.info("The database is now being upgraded from version " + oldVersion + " to version " + newVersion);
		// Each step runs when the stored version is below its threshold, so the steps add up: a
		// file at version 13 passes through every step from 14 to 22 in order.
		if (oldVersion < 14) {
			this.versions = new VersionStore(db);
			this.versions.addLogColumn();
		}
		if (oldVersion < 15) {
			this.jobs = new JobDatabase(db);
			this.jobs.migrateAddLastcheckError();
		}
		if (oldVersion < 16) {
			// An earlier step may already have built the store on this handle, so it is only
			// created when missing.
			if (this.jobs == null) {
				this.jobs = new JobDatabase(db);
			}
			this.jobs.migrateFrequencyToSeconds();
			AppSettings settings = AppSettings.getInstance(this.context);
			int tmp = settings.getMobileFrequency();
			// Stored frequencies are scaled from minutes to seconds to match the job migration
			// above, so a setting of 15 becomes 900.
			settings.setWifiFrequency(settings.getWifiFrequency() * 60);
			settings.setMobileFrequency(tmp * 60);
		}
		if (oldVersion < 17) {
			if (this.jobs == null) {
				this.jobs = new JobDatabase(db);
			}
			this.jobs.migrateAddDirAndWindow();
		}
		if (oldVersion < 18) {
			if (this.jobs == null) {
				this.jobs = new JobDatabase(db);
			}
			this.jobs.migrateFrequencyZeroToMinus2();
		}
		if (oldVersion < 19) {
			if (this.jobs == null) {
				this.jobs = new JobDatabase(db);
			}
			if (this.versions == null) {
				this.versions = new VersionStore(db);
			}
			this.jobs.migrateAddGuid();
			this.versions.recreateIndex();
		}
		if (oldVersion < 20) {
			if (this.jobs == null) {
				this.jobs = new JobDatabase(db);
			}
			this.jobs.migrateAddTdaysDeleted();
		}
		if (oldVersion < 21) {
			if (this.jobs == null) {
				this.jobs = new JobDatabase(db);
			}
			this.jobs.migrateAddTimeCreated();
		}
		if (oldVersion < 22) {
			if (this.versions == null) {
				this.versions = new VersionStore(db);
			}
			this.versions.addJsonColumn();
		}
	}

	public LogStore getLogStore() {
		return this.logs;
	}
}
