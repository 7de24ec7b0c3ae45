package app.store;

/**
 * The last fetched page of each tracker, keyed by tracker id.
 */
public interface PageCache {
	/** The stored page, or null. */
	String get(String key);

	void put(String key, String content, long time);
}
