/*
 * Stores every preference in the delegate as one encrypted string: the key becomes "!" plus
 * transform.encryptKey(key), and the value becomes transform.encryptValue of a one-character type
 * marker followed by the value's text. Writes go through a BufferedEditor whose transformOutgoing
 * encrypts the pending map and, if plaintextAllowed, also writes the plain entries; after a
 * successful write each listener hears of every changed key. Getters reverse the steps by reading
 * a string, decrypting it with the plain key, removing the marker and parsing, while getAll
 * decrypts every marked entry. migrateIfNeeded converts unmarked entries once and records its
 * version under "!!".
 */
package app.encryptedprefs;

import android.content.SharedPreferences;

import app.util.CsvWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A SecurePreferences class having the ability to store/fetch encrypted data from.
 */
public class SecurePreferences
		implements SharedPreferences {

	public final SharedPreferences delegate;
	/**
	 * Marks encrypted keys; entries without it are plain, and "!!" holds the migration version.
	 */
	public final String keyPrefix = "!";

	public final List<OnSharedPreferenceChangeListener> listeners = new ArrayList<>();
	/**
	 * When true, unknown types and wrong markers throw instead of being stored as 'S' or skipped.
	 */
	public boolean strictMode = false;
	/**
	 * When true, writes also keep the plain entries and migration does not clear the delegate.
	 */
	public boolean plaintextAllowed;

	public interface KeyValueTransform {
		String encryptKey(String key);
		String encryptValue(String key, String value);

		String decryptKey(String encryptedBase64);
		String decryptValue(String key, String encrypted);
	}

	public final BufferedEditor.EditCallbacks editCallbacks = new BufferedEditor.EditCallbacks() {
		@Override
		public Map<String, Object> transformOutgoing(Map<String, Object> original) {
			Map<String, Object> translated = encryptEntries(original);
			// Plain keys don't start with "!", so they sit beside their encrypted copies rather
			// than replacing them.
			if (plaintextAllowed)
				translated.putAll(original);
			return translated;
		}

		// A clear sends no listener events; only the keys in pending are reported.
		@Override
		public void onCleared() {
		}

		@Override
		public void onCommitted(Map<String, Object> pending) {
			synchronized (listeners) {
				// These are the plain keys the caller used, not the encrypted ones written.
				Set<String> changedKeys = pending.keySet();
				for (String key : changedKeys) {
					for (OnSharedPreferenceChangeListener listener : listeners)
						listener.onSharedPreferenceChanged(SecurePreferences.this, key);
				}
			}
		}
	};

	public final KeyValueTransform transform;

	public SecurePreferences(SharedPreferences delegate, KeyValueTransform transform) {
		this.delegate = delegate;
		this.transform = transform;
	}

	/**
	 * Checks whether a value is stored for the provided key.
	 *
	 * @param key		the key to use for fetching the value.
	 * @return	true if the value already existed in the preferences, false if it did not.
	 */
	public boolean contains(final String key) {
		String encodedKey = encodeKey(key);
		// encryptKey must give the same result for the same key every time, or stored entries
		// could not be found.
		return delegate.contains(encodedKey);
	}

	public BufferedEditor edit() {
		return new BufferedEditor(delegate.edit(), editCallbacks);
	}

	public final Map<String, Object> filterUnmarked(Map<String, ?> allEncrypted) {
		Map<String, Object> ret = new HashMap<>(allEncrypted.size());
		for (Map.Entry<String, ?> kv : allEncrypted.entrySet()) {
			// Leaves out encrypted entries and the "!!" version key, keeping only plain ones.
			if (!kv.getKey().startsWith(keyPrefix)) {
				ret.put(kv.getKey(), kv.getValue());
			}
		}
		return ret;
	}

	/**
	 * Null matches no instanceof, so it is handled like any unknown type; encryptEntries never
	 * passes null.
	 */
	public final char typeMarker(Object value) {
		final char ret;
		if (value instanceof String)
			ret = 'S';
		else if (value instanceof Integer)
			ret = 'I';
		else if (value instanceof Boolean)
			ret = 'B';
		else if (value instanceof Long)
			ret = 'L';
		else if (value instanceof Float)
			ret = 'F';
		else if (value instanceof Set)
			ret = '{';
		else if (strictMode)
			throw new Error("Unknown type: " + value + " of type " + (value == null ? "Object" : value.getClass().getSimpleName()));
		else
			ret = 'S';
		return ret;
	}

	private static final int MY_VERSION = 8;

	public void migrateIfNeeded() {
		// A missing version reads as 0, so a store that was never migrated is converted.
		if (delegate.getInt("!!", 0) < MY_VERSION) {
			Map<String, ?> plainEntries = delegate.getAll();
			Map<String, Object> encryptedEntries = encryptEntries(filterUnmarked(plainEntries));
			encryptedEntries.put("!!", MY_VERSION);  // Marks the stored data as migrated.

			// A null owner means no transform, as the entries are already encrypted, and no
			// listener events.
			BufferedEditor editor = new BufferedEditor(delegate.edit(), null);
			// The clear is written before the puts, so afterwards the delegate holds only these
			// encrypted entries and the version key.
			if (!plaintextAllowed)
				editor.clear();
			// commit writes synchronously, so the migration is stored before this method returns.
			editor.putAll(encryptedEntries).commit();
		}
	}

	@Override
	public Map<String, ?> getAll() {
		Map<String, ?> all = delegate.getAll();
		// Plain entries kept under plaintextAllowed are not included; only marked entries that
		// decrypt and parse are.
		Map<String, Object> clean = decryptEntries(all);
		return clean;
	}

	@Override
	public boolean getBoolean(String key, boolean defValue)
	{
		String encodedKey = encodeKey(key);
		// Every type is stored as a string, so getString reads it, and the plain key goes to
		// decryptValue because the value was encrypted with it.
		String value = delegate.getString(encodedKey, null);
		// Boolean.parseBoolean gives false for any text other than "true", ignoring case.
		return value != null
				? Boolean.parseBoolean(stripTypeMarker(transform.decryptValue(key, value), 'B'))
				: defValue;
	}

	@Override
	public float getFloat(String key, float defValue)
	{
		String encodedKey = encodeKey(key);
		String value = delegate.getString(encodedKey, null);
		return value != null
				? Float.parseFloat(stripTypeMarker(transform.decryptValue(key, value), 'F'))
				: defValue;
	}

	@Override
	public int getInt(String key, int defValue)
	{
		String encodedKey = encodeKey(key);
		String value = delegate.getString(encodedKey, null);
		// Example: 42 was stored as the encrypted text "I42"; decrypting and removing 'I' leaves
		// "42". Text that is not a number throws NumberFormatException.
		return value != null
				? Integer.parseInt(stripTypeMarker(transform.decryptValue(key, value), 'I'))
				: defValue;
	}

	@Override
	public long getLong(String key, long defValue)
	{
		String encodedKey = encodeKey(key);
		String value = delegate.getString(encodedKey, null);
		return value != null
				? Long.parseLong(stripTypeMarker(transform.decryptValue(key, value), 'L'))
				: defValue;
	}

	@Override
	public String getString(String key, String defValue)
	{
		String encodedKey = encodeKey(key);
		String value = delegate.getString(encodedKey, null);
		return value != null
				? stripTypeMarker(transform.decryptValue(key, value), 'S')
				: defValue;
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defValues)
	{
		String encodedKey = encodeKey(key);
		String values = delegate.getString(encodedKey, null);
		return values != null
				? parseStringSet(stripTypeMarker(transform.decryptValue(key, values), '{'))
				: defValues;
	}

	public final Set<String> parseStringSet(String csv) {
		// LinkedHashSet keeps the order of the split fields and drops duplicates.
		return new LinkedHashSet<>(Arrays.asList(CsvWriter.splitRow(csv, ',')));
	}

	public final Object decodeValue(String value) {
		final Object ret;
		// The first character selects the type and the rest is the value's text, as written by
		// encryptEntries.
		String payload = value.substring(1);
		switch (value.charAt(0)) {
			case 'S':
				ret = payload;
				break;
			case 'B':
				ret = Boolean.parseBoolean(payload);
				break;
			case 'I':
				ret = Integer.parseInt(payload);
				break;
			case 'L':
				ret = Long.parseLong(payload);
				break;
			case 'F':
				ret = Float.parseFloat(payload);
				break;
			case '{':
				ret = parseStringSet(payload);
				break;
			default:
				if (strictMode) {
					throw new RuntimeException("Unknown prefix of value: " + value);
				} else {
					// A null result is dropped by decryptEntries.
					ret = null;
				}
		}
		return ret;
	}

	/**
	 * Register a callback to be invoked when a change happens to a preference.
	 *
	 * @param listener Callback that will run.
	 * @see #unregisterOnSharedPreferenceChangeListener
	 */
	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void setPlaintextAllowed(boolean value) {
		plaintextAllowed = value;
	}

	/**
	 * Unregisters a previous callback.
	 *
	 * @param listener Callback that will run.
	 * @see #registerOnSharedPreferenceChangeListener
	 */
	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public final String encodeKey(String key) {
		// With AesTransform the Base64 output has no '!', so encrypted keys never start with "!!".
		return keyPrefix + transform.encryptKey(key);
	}

	public final Map<String, Object> encryptEntries(Map<String, ?> entries) {
		Map<String, Object> ret = new HashMap<>(entries.size());
		for (Map.Entry<String, ?> kv : entries.entrySet()) {
			String encryptedKey = encodeKey(kv.getKey());
			Object value = kv.getValue();
			String encryptedValue = null;
			if (value != null) {
				// The marker is taken before a set is turned into a CSV row, so sets still get
				// '{'.
				char marker = typeMarker(value);
				if (value instanceof Set)
					value = CsvWriter.joinRow((char) ',', ((Set<String>) value).toArray(new String[0]));
				String marked = marker + value.toString();
				// The plain key is passed so the transform can use it, as AesTransform does, to
				// mask the value.
				encryptedValue = transform.encryptValue(kv.getKey(), marked);
			}
			// A null value stays null, which BufferedEditor turns into removing the encrypted key.
			ret.put(encryptedKey, encryptedValue);
		}
		return ret;
	}

	public final Map<String, Object> decryptEntries(Map<String, ?> entries) {
		Map<String, Object> ret = new HashMap<>(entries.size());
		for (Map.Entry<String, ?> kv : entries.entrySet()) {
			String OLD_prefix = keyPrefix + "!";  // Excludes keys such as the version key "!!".
			if (!kv.getKey().startsWith(keyPrefix) || kv.getKey().startsWith(OLD_prefix))
				continue;  // Not an encrypted entry.
			String plainKey = null;
			try {
				// substring(1) drops the "!" prefix before the key is decrypted.
				plainKey = transform.decryptKey(kv.getKey().substring(1));
				String decryptedString = transform.decryptValue(plainKey, (String) kv.getValue());
				Object encodedValue = decodeValue(decryptedString);  // Can be null if invalid lead char.
				if (encodedValue != null)
					ret.put(plainKey, encodedValue);
			} catch (Exception ex) {
				// Entries that fail to decrypt or parse are skipped unless strictMode is on.
				if (strictMode) {
					// Looks up the plain key in the delegate, where a not yet migrated value would
					// sit; "" + plainKey turns a null key into "null".
					String persistedValue = delegate.getString("" + plainKey, null);
					throw new RuntimeException("Failed for key " + plainKey + " and transformed value " + kv.getValue() + " which was previously " + persistedValue);
				}
			}
		}
		return ret;
	}

	public final String stripTypeMarker(String s, char marker) {
		if (strictMode) {
			// Outside strictMode the first character is dropped without being checked.
			if (s.charAt(0) != marker)
				throw new RuntimeException("Expected to start with " + marker + " but was: " + s);
		}
		return s.substring(1);
	}
}
