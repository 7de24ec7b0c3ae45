/*
 * Collects edits in a map under one lock and hands them to a delegate SharedPreferences editor
 * only when apply or commit runs. A null value in the map stands for a removal, and a requested
 * clear reaches the delegate before any buffered put. An optional owner can rewrite the outgoing
 * map in transformOutgoing; after writing it is told of a clear and handed the untransformed
 * pending map, which is emptied right afterwards, so the owner must copy anything it keeps.
 */
package app.encryptedprefs;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Writes all elements in a atomic manner */
public class BufferedEditor implements SharedPreferences.Editor
{
	public final SharedPreferences.Editor delegate;
	public final Object lock = new Object();
	/**
	 * Holds the latest value per key: putting the same key again replaces it, and null means
	 * remove.
	 */
	public final Map<String, Object> pending = new HashMap<>(8);
	public boolean clearRequested = false;

	public interface EditCallbacks {
		Map<String, Object> transformOutgoing(Map<String, Object> original);

		void onCleared();

		void onCommitted(Map<String, Object> actualEntries);
	}

	public final EditCallbacks owner;

	/** @param delegate can be null (no backend, and therefore automatic EditCallbacks.onCommitted) */
	public BufferedEditor(SharedPreferences.Editor delegate, EditCallbacks owner) {
		this.delegate = delegate;
		this.owner = owner;
	}

	public final void applyPending()
	{
		// With no delegate nothing is written, but apply and commit still run the callbacks.
		if (delegate == null)
			return;
		synchronized (lock) {
			// Clearing first lets the puts of the same batch survive in the delegate.
			if (clearRequested)
				delegate.clear();
			// The owner may rename keys or change values here, for example to encrypt them;
			// without an owner the pending map is written as is.
			final Map<String, Object> translated = owner != null ? owner.transformOutgoing(pending) : pending;
			for (Map.Entry<String, Object> kv : translated.entrySet()) {
				String key = kv.getKey();
				Object value = kv.getValue();
				// Each type goes to its matching Editor put method; any other type throws Error,
				// so a putAll with such a value fails only at this point.
				if (value == null)
					delegate.remove(key);
				else if (value instanceof String)
					delegate.putString(key, (String) value);
				else if (value instanceof Set)
					delegate.putStringSet(key, (Set) value);
				else if (value instanceof Integer)
					delegate.putInt(key, (Integer) value);
				else if (value instanceof Long)
					delegate.putLong(key, (Long) value);
				else if (value instanceof Float)
					delegate.putFloat(key, (Float) value);
				else if (value instanceof Boolean)
					delegate.putBoolean(key, (Boolean) value);
				else
					throw new Error("Unknown type:  " + value);
			}
		}
	}

	@Override
	public void apply()
	{
		synchronized (lock) {
			// applyPending locks the same monitor again, which Java's reentrant monitors allow.
			applyPending();
			if (delegate != null)
				delegate.apply();
			if (owner != null) {
				if (clearRequested)
					owner.onCleared();
				// Unlike commit, the callbacks run without waiting for any result from the
				// delegate.
				owner.onCommitted(pending);
			}
			// Resetting lets the same editor start a fresh batch.
			pending.clear();
			clearRequested = false;
		}
	}

	/**
	 * Not part of the Editor interface; values are neither type-checked nor copied until
	 * applyPending writes them.
	 */
	public SharedPreferences.Editor putAll(Map<String, ?> all) {
		synchronized (lock) {
			pending.putAll(all);  // Overwrite any shallow KVs
			//  Limitation: Not deep-copying for nested values.
			return this;
		}
	}

	@Override
	public SharedPreferences.Editor clear()
	{
		synchronized (lock) {
			clearRequested = true;
			return this;
		}
	}

	@Override
	public boolean commit()
	{
		synchronized (lock) {
			applyPending();
			boolean ret = delegate != null ? delegate.commit() : true;
			// Callbacks run only when the delegate reports success, but pending is dropped either
			// way.
			if (ret)
				if (owner != null) {
					if (clearRequested)
						owner.onCleared();
					owner.onCommitted(pending);
				}
			pending.clear();
			clearRequested = false;
			return ret;
		}
	}

	@Override
	public SharedPreferences.Editor putBoolean(String key, boolean value)
	{
		synchronized (lock) {
			pending.put(key, value);
			return this;
		}
	}

	@Override
	public SharedPreferences.Editor putFloat(String key, float value)
	{
		synchronized (lock) {
			pending.put(key, value);
			return this;
		}
	}

	@Override
	public SharedPreferences.Editor putInt(String key, int value)
	{
		synchronized (lock) {
			pending.put(key, value);
			return this;
		}
	}

	@Override
	public SharedPreferences.Editor putLong(String key, long value)
	{
		synchronized (lock) {
			pending.put(key, value);
			return this;
		}
	}

	@Override
	public SharedPreferences.Editor putString(String key, String value)
	{
		synchronized (lock) {
			pending.put(key, value);
			return this;
		}
	}

	@Override
	public SharedPreferences.Editor putStringSet(String key, Set<String> values)
	{
		synchronized (lock) {
			// The copy keeps later changes to the caller's set out of the buffered edit.
			pending.put(key, values != null ? new HashSet<>(values) : null);  // Defensive copy
			return this;
		}
	}

	@Override
	public SharedPreferences.Editor remove(String key)
	{
		synchronized (lock) {
			// The null marker becomes delegate.remove in applyPending and, for CachingPreferences,
			// a known absence in its cache.
			pending.put(key, null);
			return this;
		}
	}
}
