package app.filter;

import java.util.List;

import me.weltevo.filter.StringFilter;

/**
 * The text filters of each tracker, in order; app.db.FilterDatabase keeps them in SQLite.
 */
public interface FilterStore {
	void insertFilters(int jobId, List<StringFilter> filters);

	void deleteFilters(int jobId);

	/** The tracker's filters in order, or null when it has none. */
	List<StringFilter> loadFilters(int jobId);
}
