package app.net;

/**
 * A key-value store with one-call writes and removal.
 */
public interface ClearableStore {
	void saveLong(String key, long value);

	void saveString(String key, String value);

	void remove(String key);
}
