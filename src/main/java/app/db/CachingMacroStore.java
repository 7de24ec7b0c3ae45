/*
 * Wraps another MacroRepository with a per-job, in-memory cache of macro lists. Each operation
 * holds the cache map's lock while it also calls the delegate, so cache and delegate change
 * together. Reads fill the cache from the delegate on a miss, and writes and deletes update the
 * cache before passing through.
 */
package app.db;

import android.annotation.SuppressLint;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.match.MacroRepository;
import me.weltevo.macros.MacroAction;

public class CachingMacroStore implements MacroRepository {
	public final MacroRepository delegate;
	public final Map<Integer, List<MacroAction>> macroCache;

	@SuppressLint("UseSparseArrays")
	public CachingMacroStore(MacroRepository delegate) {
		this.delegate = delegate;
		this.macroCache = new HashMap<>();
	}

	@Override
	public void deleteMacros(int jobId) {
		synchronized (macroCache) {
			macroCache.remove(jobId);
			delegate.deleteMacros(jobId);
		}
	}

	@Override
	public int getMacroCount(int jobId) {
		synchronized (macroCache) {
			List<MacroAction> macros = macroCache.get(jobId);
			if (macros == null) {
				int count = delegate.getMacroCount(jobId);
				// Only a zero count is cached, stored as an empty list, because caching any other
				// count would need the actual macros.
				if (count == 0)
					macroCache.put(jobId, Collections.<MacroAction>emptyList());
				return count;
			} else
				return macros.size();
		}
	}

	@Override
	public List<MacroAction> loadMacros(int jobId) throws MacroException {
		synchronized (macroCache) {
			List<MacroAction> cached = macroCache.get(jobId);
			if (cached == null) {
				cached = delegate.loadMacros(jobId);
				// The cache keeps a read-only view, but this first call returns the delegate's own
				// list; later calls return the view.
				macroCache.put(jobId, Collections.unmodifiableList(cached));
			}
			return cached;
		}
	}

	@Override
	public boolean saveMacros(int jobId, List<MacroAction> macros) {
		synchronized (macroCache) {
			// The caller's list is cached as given, without a read-only wrapper, and it stays
			// cached even if the delegate's save returns false.
			macroCache.put(jobId, macros);
			return delegate.saveMacros(jobId, macros);
		}
	}
}
