package app;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import app.logs.LogRecord;
import app.logs.LogStore2;
import logging.LogFormatter;
import me.weltevo.jobs.Job;

/**
 * The log of one check of a tracker: each call writes one record (a message key and up to three
 * parameters) into a new batch of the tracker's log.
 */
public class AppContext {
	public final LogStore2 store;
	public final Job job;
	public final LogFormatter formatter;
	public final int batch;
	public final List<LogRecord> records = new ArrayList<>();

	public AppContext(LogStore2 store, Job job, LogFormatter formatter) {
		this.store = store;
		this.job = job;
		this.formatter = formatter;
		this.batch = store.nextBatch(job.getId());
	}

	public void logAt(Level level, String type, Object... params) {
		LogRecord r = new LogRecord();
		r.setJob(job.getId());
		r.setBatch(batch);
		r.setTime(System.currentTimeMillis());
		r.setLevel(level.intValue());
		r.setMsg(type);
		if (params.length > 0 && params[0] != null) r.setParam1(String.valueOf(params[0]));
		if (params.length > 1 && params[1] != null) r.setParam2(String.valueOf(params[1]));
		if (params.length > 2 && params[2] != null) r.setParam3(String.valueOf(params[2]));
		synchronized (records) {
			r.setEntry(records.size());
			records.add(r);
		}
		store.insert(r);
	}

	public void log(Level level, String type, Object... params) {
		logAt(level, type, params);
	}

	public void logFailure(Level level, String type, Object... params) {
		logAt(level, type, params);
	}

	public void logEvent(String type, Object... params) {
		logAt(Level.INFO, type, params);
	}

	public void record(String type, Object... params) {
		logAt(Level.INFO, type, params);
	}

	public void recordEvent(String type, Object... params) {
		logAt(Level.INFO, type, params);
	}

	public void recordAuth(String type, Object... params) {
		logAt(Level.INFO, type, params);
	}

	public void trackAuth(String type, Object... params) {
		logAt(Level.INFO, type, params);
	}

	public void trackEvent(String type, Object... params) {
		logAt(Level.INFO, type, params);
	}

	public void logCount(String type, int count, Object... params) {
		logAt(Level.INFO, type, count, params.length > 0 ? params[0] : null, params.length > 1 ? params[1] : null);
	}

	public void logValue(String type, Object value) {
		logAt(Level.INFO, type, value);
	}

	public void logMatch(String type, Object found, Object detail) {
		logAt(Level.INFO, type, found, detail);
	}

	public void logStep(String type, int step, int steps, Object target) {
		logAt(Level.INFO, type, step + "/" + steps, target);
	}

	/** A null exception logs the key alone. */
	public void logException(String type, Throwable e) {
		logAt(Level.SEVERE, type, e);
	}

	public void logError(String type, Throwable e) {
		logException(type, e);
	}

	public void recordError(String type, Throwable e) {
		logException(type, e);
	}

	public void log(String type, Throwable e) {
		logException(type, e);
	}

	public boolean isVerbose() {
		return store.isDebugEnabled();
	}

	/** The number of this check's batch in the tracker's log. */
	public int getId() {
		return batch;
	}

	/** This check's log as the user reads it, one line a record. */
	public CharSequence getDisplayText() {
		StringBuilder sb = new StringBuilder();
		synchronized (records) {
			for (LogRecord r : records) {
				if (sb.length() > 0) sb.append('\n');
				sb.append(formatter.format(r));
			}
		}
		return sb;
	}
}
