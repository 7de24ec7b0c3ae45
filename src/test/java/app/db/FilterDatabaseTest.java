package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import filtering.FilterOptions;
import me.weltevo.filter.FilterFactory2;
import me.weltevo.filter.StringFilter;
import me.weltevo.filter.StringFilter.FilterType;
import me.weltevo.jobs.Job;

@RunWith(RobolectricTestRunner.class)
public class FilterDatabaseTest {

	@Test
	public void filtersAreStoredAndReadBackInOrder() {
		SQLiteDatabase db = TestDatabase.open();
		JobDatabase jobs = new JobDatabase(db);
		Job job = TestDatabase.insertJob(jobs, "https://example.com/");
		Job other = TestDatabase.insertJob(jobs, "https://example.org/");
		FilterDatabase filters = new FilterDatabase(db);
		FilterOptions caseSensitive = new FilterOptions();
		caseSensitive.setCaseSensitive(true);
		FilterOptions regex = new FilterOptions();
		regex.setRegex(true);
		List<StringFilter> list = Arrays.asList(
				new FilterFactory2(FilterType.START_AFTER).createFilter("Price:", caseSensitive),
				new FilterFactory2(FilterType.ONLY_MATCHING).createFilter("[0-9]+ EUR", regex));

		filters.insertFilters(job.getId(), list);
		List<StringFilter> read = filters.loadFilters(job.getId());

		assertEquals(2, read.size());
		assertEquals(FilterType.START_AFTER, read.get(0).getFilterType());
		assertEquals("Price:", read.get(0).getUncompiledPattern());
		assertTrue(read.get(0).getFilterSettings().isCaseSensitive());
		assertEquals(FilterType.ONLY_MATCHING, read.get(1).getFilterType());
		assertTrue(read.get(1).getFilterSettings().isRegex());
		assertFalse(read.get(1).getFilterSettings().isCaseSensitive());
		assertNull(filters.loadFilters(other.getId()));

		filters.deleteFilters(job.getId());
		assertNull(filters.loadFilters(job.getId()));
	}
}
