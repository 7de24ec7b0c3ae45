/*
 * Stores a job's string filters as rows of the SQLite Filters table, keyed by job and by a 1-based
 * ordinal that keeps their list order. insertFilters writes one row per filter through
 * filterToValues. loadFilters reads the rows back in ordinal order through filterFromCursor, and
 * createTable defines the schema that ties the rows to their job.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.filter.FilterStore;
import app.util.Logger2;
import me.weltevo.filter.FilterFactory2;
import me.weltevo.filter.StringFilter;

public class FilterDatabase implements FilterStore {
	public final SQLiteDatabase db;

	public FilterDatabase(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public void insertFilters(int jobId, List<StringFilter> filters) {
		int i = 0;
		for (StringFilter filter: filters) {
			// The first filter gets ordinal 1, and the primary key is (job, ordinal). Inserting
			// again for the same job without calling deleteFilters first therefore fails on every
			// row with a constraint error.
			i++;
			ContentValues values = filterToValues(filter, jobId, i);
			try {
				db.insertOrThrow("Filters", null, values);
			}
			catch (SQLException ex) {
				// A failed row is logged and skipped, so the remaining filters are still inserted.
				Logger2.logError(8205829960189L, "insert-filter", ex);
			}
		}
	}

	@Override
	public void deleteFilters(int jobId) {
		db.delete("Filters", "job="+jobId, null);
	}

	@Override
	public List<StringFilter> loadFilters(int jobId) {
		// The columns are selected in the order type, pattern, flags, which is the argument order
		// filterFromCursor passes to createFromCode.
		Cursor cur = db.query("Filters", new String[]{"type", "pattern", "flags"}, "job="+jobId, null, null, null, "ordinal");
		List<StringFilter> filters = new ArrayList<StringFilter>();
		try {
			cur.moveToFirst();
			// no stored filters yields null rather than an empty list
			if (cur.isAfterLast())
				return null;
			for (; !cur.isAfterLast(); cur.moveToNext())
				filters.add(filterFromCursor(cur));
			return filters;
		}
		finally {
			cur.close();
		}
	}

	public final ContentValues filterToValues(StringFilter filter, int jobId, int ordinal) {
		ContentValues values = new ContentValues();
		values.put("job", jobId);
		values.put("ordinal", ordinal);
		// The filter type is stored as its enum ordinal plus 10, so the first enum constant is
		// stored as 10.
		values.put("type", 10+filter.getFilterType().ordinal());
		values.put("pattern", filter.getUncompiledPattern());
		values.put("flags", filter.getFilterSettings().getFlags());
		return values;
	}

	public final StringFilter filterFromCursor(Cursor cur) {
		return FilterFactory2.createFromCode(cur.getInt(0), cur.getString(1), cur.getInt(2));
	}

	public void createTable() {
		// The ON DELETE CASCADE clause only takes effect while SQLite foreign key enforcement is
		// on for the connection.
		db.execSQL("CREATE TABLE Filters (" +
				"job INTEGER NOT NULL," +
				"ordinal INTEGER NOT NULL," +
				"type INTEGER NOT NULL," +
				"pattern TEXT NOT NULL," +
				"flags INTEGER DEFAULT 0 NOT NULL," +
				"PRIMARY KEY (job, ordinal)," +
				"FOREIGN KEY (job) REFERENCES Jobs (_id) ON DELETE CASCADE" +
				");");
	}
}
