package app.logs;

import java.util.List;

/**
 * The check log: entries grouped in batches (one batch a check) per tracker.
 */
public interface LogStore2 {
	boolean isDebugEnabled();

	/** The tracker's batch numbers, ascending. */
	List<Integer> listBatches(int jobId);

	/** The batch's entries in order, or null when it has none. */
	List<LogRecord> loadEntries(int jobId, int batchId);

	/** The number the tracker's next batch gets. */
	int nextBatch(int jobId);

	/** Deletes a whole batch. */
	void deleteEntry(int jobId, int batchId);

	void insert(LogRecord entry);
}
