package me.weltevo.filter;

import static me.weltevo.filter.StringFilter.FilterType.*;
import static org.junit.Assert.assertEquals;

import filtering.FilterOptions;
import org.junit.Test;

public class FilterTest {
    private static final String TEXT = "Header\nPrice: 10 EUR\nStock: 3\nFooter";

    private static String run(StringFilter filter) {
        return filter.apply(TEXT).buildText(TEXT);
    }

    private static String run(StringFilter.FilterType type, String pattern, int flags) {
        return run(new FilterFactory2(type).createFilter(pattern, new FilterOptions(flags)));
    }

    @Test
    public void eachTypeFiltersText() {
        assertEquals("\nStock: 3\nFooter", run(START_AFTER, "eur", 0));
        assertEquals("", run(START_AFTER, "eur", FilterOptions.CASE_SENSITIVE));
        assertEquals("EUR\nStock: 3\nFooter", run(START_AFTER, "EUR", FilterOptions.INCLUDE_MATCH));
        assertEquals("Header\n", run(END_BEFORE, "Price", 0));
        assertEquals("Header\nPrice: 10", run(END_BEFORE, "\\d+", FilterOptions.REGEX | FilterOptions.INCLUDE_MATCH));
        assertEquals(" 10 EUR\n", run(ONLY_BETWEEN, "Price:,Stock", 0));
        assertEquals("Header\nPrice:Stock: 3\nFooter", run(REMOVE_BETWEEN, "Price:,Stock", 0));
        assertEquals("\n10\n3", run(ONLY_MATCHING, "\\d+", FilterOptions.REGEX));
        assertEquals("Header\nPrice: 10 EUR\nFooter", run(NOT_MATCHING, "stock: 3\n", 0));
        assertEquals("Header\nPrice: EUR 10\nStock: 3\nFooter",
                run(FIND_REPLACE, "(\\d+) (EUR)\u2192$2 $1", FilterOptions.REGEX));
        // without regex, '$' in the replacement is plain text
        assertEquals("Header\nPrice: 10 $\nStock: 3\nFooter", run(FIND_REPLACE, "EUR\u2192$", 0));
    }

    @Test
    public void storedCodesCreateTheirFilters() {
        // legacy codes below 10
        assertEquals(START_AFTER, FilterFactory2.createFromCode(1, "x", 0).getFilterType());
        assertEquals(END_BEFORE, FilterFactory2.createFromCode(5, "x", 0).getFilterType());
        assertEquals(ONLY_MATCHING, FilterFactory2.createFromCode(2, "x", 0).getFilterType());
        assertEquals(NOT_MATCHING, FilterFactory2.createFromCode(3, "x", 0).getFilterType());
        // codes as the filter table stores them: 10 + type ordinal, pattern and option flags
        String[] patterns = {"Price: ", "EUR", "price:,stock", "Price:,Stock", "\\d+", "Stock.*", "EUR\u2192USD"};
        int[] flags = {0, FilterOptions.INCLUDE_MATCH, 0, FilterOptions.CASE_SENSITIVE, FilterOptions.REGEX,
                FilterOptions.REGEX, 0};
        for (int i = 0; i < patterns.length; i++) {
            StringFilter made = new FilterFactory2(StringFilter.FilterType.values()[i])
                    .createFilter(patterns[i], new FilterOptions(flags[i]));
            StringFilter loaded = FilterFactory2.createFromCode(10 + made.getFilterType().ordinal(),
                    made.getUncompiledPattern(), made.getFilterSettings().getFlags());
            assertEquals(made.getFilterType(), loaded.getFilterType());
            assertEquals(run(made), run(loaded));
        }
        assertEquals("Header\nPrice: 10 USD\nStock: 3\nFooter", run(FilterFactory2.createFromCode(16, "eur\u2192USD", 0)));
    }
}
