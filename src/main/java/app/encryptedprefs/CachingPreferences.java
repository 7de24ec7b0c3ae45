/*
 * Wraps an optional SharedPreferences delegate with an in-memory map, so each key is read from the
 * delegate at most once until it is written or cleared. The map has three states per key: missing
 * means not yet looked up, a null value means known absent, and anything else is the stored value.
 * Writes go through a BufferedEditor whose callbacks copy committed entries into the map or empty
 * it on clear, and change events from the delegate are forwarded to listeners registered here.
 * Typed getters probe the delegate with unlikely defaults to tell a stored value from an absent
 * one.
 */
package app.encryptedprefs;

import android.content.SharedPreferences;

import app.net.ClearableStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Caches whatever is returned by such as by {@link #getString(String, String)}.  A cached null
 *  means the key is known to be absent from the delegate. */
public class CachingPreferences
	implements SharedPreferences, ClearableStore
{
	/**
	 * new String() gives a unique instance, so the != test in getString is true for any string the
	 * delegate really returns, even an empty one.
	 */
	public final static String EMPTY_SENTINEL = new String();  // Compared by identity.
	/**
	 * Compared by identity in getStringSet for the same reason.
	 */
	public final static Set<String> EMPTY_SET_SENTINEL = new HashSet<>(0);

	public final SharedPreferences delegate;
	public final List<OnSharedPreferenceChangeListener> listeners = new ArrayList<>(4);
	/**
	 * Each get and put is synchronized; a missing key and a key mapped to null mean different
	 * things, which the containsKey checks rely on.
	 */
	public final Map<String, Object> cache = Collections.synchronizedMap(new HashMap<>());
	public boolean allLoaded;  // Whether getAll() already loaded the delegate's entries.
	// Kept in a field because the delegate may hold its listeners only weakly.
	public OnSharedPreferenceChangeListener changeListener;

	public final BufferedEditor.EditCallbacks editHook = new BufferedEditor.EditCallbacks() {
		@Override
		public Map<String, Object> transformOutgoing(Map<String, Object> original) {
			return original;
		}
		
		@Override
		public void onCleared() {
			// The delegate was cleared, so every cached value and known absence is stale.
			cacheOf(CachingPreferences.this).clear();
		}

		@Override
		public void onCommitted(Map<String, Object> actualEntries) {
			// For each kv, update value in memory.
			Map<String, Object> cache = cacheOf(CachingPreferences.this);
			// Removals arrive as null values and so become known absences; copying is needed
			// because the editor empties the map after this call.
			cache.putAll(actualEntries);
		}
	};

	public CachingPreferences(SharedPreferences delegate) {
		this.delegate = delegate;
		// Forwards change notifications of the delegate to our listeners.
		if (delegate != null) {
			changeListener = new OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
					CachingPreferences.dispatchChanged(CachingPreferences.this, key);
				}
			};
			delegate.registerOnSharedPreferenceChangeListener(changeListener);
		}
	}

	public static void dispatchChanged(CachingPreferences prefs, String key) {
		prefs.notifyListeners(key);
	}

	public static Map cacheOf(CachingPreferences prefs) {
		return prefs.cache;
	}

	@Override
	public void saveLong(String key, long value)
	{
		edit().putLong(key, value).apply();
	}

	@Override
	public void saveString(String key, String value)
	{
		edit().putString(key, value).apply();
	}

	@Override
	public boolean contains(String key)
	{
		// A non-null cached value proves presence whatever its type.
		if (getCached(key) != null)
			return true;

		if (cache.containsKey(key))
			return false;  // Means there is no such value.

		if (delegate != null) {
			if (delegate.contains(key))
				return true;
			// Only absence is cached, since contains learns no value or type to store.
			cacheValue(key, null);
		}
		return false;
	}

	/** Buffers the edits; they reach the delegate and the cache only when {@link Editor#apply} or
	 *  {@link Editor#commit} is called. */
	@Override
	public BufferedEditor edit() {
		return new BufferedEditor(delegate != null ? delegate.edit() : null, editHook);
	}

	public final Object getCached(String key) {
		return cache.get(key);
	}

	public final void notifyListeners(String key)
	{
		// Listeners run while the lock is held, so a register or unregister from another thread
		// waits until dispatch ends.
		synchronized (listeners) {
			for (OnSharedPreferenceChangeListener that : listeners)
				that.onSharedPreferenceChanged(this, key);
		}
	}

	@Override
	public Map<String, ?> getAll()
	{
		if (!allLoaded) {
			if (delegate != null)
				cache.putAll(delegate.getAll());
			allLoaded = true;
		}
		// A read-only view of the live cache, so later caching shows through it.
		return Collections.unmodifiableMap(cache);
	}

	@Override
	public boolean getBoolean(String key, boolean defValue)
	{
		Object cached = getCached(key);
		// The cast throws ClassCastException if the key was cached as another type, for example by
		// getLong.
		if (cached != null)
			return (Boolean) cached;

		// The containsKey check skips the delegate for keys already known absent.
		if (delegate != null && !cache.containsKey(key)) {
			// Two reads with opposite defaults: a stored value comes back the same both times,
			// while an absent key gives true and then false.
			boolean value = delegate.getBoolean(key, true);
			if (value == delegate.getBoolean(key, false)) {  // Both the same => key really present
				cacheValue(key, value);
				return value;
			}
			cacheValue(key, null);
		}
		return defValue;
	}

	@Override
	public float getFloat(String key, float defValue)
	{
		Object cached = getCached(key);
		if (cached != null)
			return (Float) cached;

		if (delegate != null && !cache.containsKey(key)) {
			// If the first read returns its default, the key is either absent or stores exactly
			// that number; the second read returns that number again only if it is stored, and
			// 1.0f if absent.
			float value = delegate.getFloat(key, -168.92923f);
			if (value != -168.92923f || delegate.getFloat(key, 1.0f) != 1.0f) {
				cacheValue(key, value);
				return value;
			}
			cacheValue(key, null);
		}
		return defValue;
	}

	@Override
	public int getInt(String key, int defValue)
	{
		Object cached = getCached(key);
		if (cached != null)
			return (Integer) cached;

		if (delegate != null && !cache.containsKey(key)) {
			// Same two-read test as getFloat: an absent key gives this default and then -1, while
			// a stored value gives itself both times.
			int value = delegate.getInt(key, -1689292348);
			if (value != -1689292348 || delegate.getInt(key, -1) != -1) {  // Present value.
				cacheValue(key, value);
				return value;
			}
			cacheValue(key, null);
		}
		return defValue;
	}

	@Override
	public long getLong(String key, long defValue)
	{
		Object cached = getCached(key);
		if (cached != null)
			return (Long) cached;

		if (delegate != null && !cache.containsKey(key)) {
			// Same two-read test as getInt.
			long value = delegate.getLong(key, -168929225289L);
			if (value != -168929225289L || delegate.getLong(key, -1) != -1) {
				cacheValue(key, value);
				return value;
			}
			cacheValue(key, null);
		}
		return defValue;
	}

	/** Returns defValue if not available */
	@Override
	public String getString(String key, String defValue)
	{
		Object cached = getCached(key);
		if (cached != null)
			return (String) cached;
		
		if (delegate != null && !cache.containsKey(key)) {
			String value = delegate.getString(key, EMPTY_SENTINEL);
			if (value != EMPTY_SENTINEL) {
				cacheValue(key, value);
				return value;
			}
			cacheValue(key, null);  // Means no such value.
		}
		return defValue;
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defValues)
	{
		Object cached = getCached(key);
		// Returns the cached set itself, not a copy.
		if (cached != null)
			return (Set<String>) cached;

		if (delegate != null && !cache.containsKey(key)) {
			Set<String> value = delegate.getStringSet(key, EMPTY_SET_SENTINEL);
			if (value != EMPTY_SET_SENTINEL) {
				cacheValue(key, value);
				return value;
			}
			cacheValue(key, null);  // Means no such value.
		}
		return defValues;
	}

	public void saveBoolean(String key, boolean value)
	{
		edit().putBoolean(key, value).apply();
	}

	/**
	 * A null value records that the delegate has no such key.
	 */
	public final void cacheValue(String key, Object value) {
		cache.put(key, value);
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	@Override
	public void remove(String key) {
		edit().remove(key).apply();
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
