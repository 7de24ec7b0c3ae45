/*
 * Splits the input at the first match of the pattern: text before the cut is marked removed and
 * text after it is kept. If nothing matches, the whole input is marked removed.
 */
package me.weltevo.filter;

import filtering.FilterOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Strips everything before a given prefix.
 */
public class BeginningFilter extends StringFilter {
    private static final long serialVersionUID = -585_494_876_165_524_260L;

    // ==========================================================================

    public BeginningFilter(final String filter, final FilterOptions options) {
        super(filter, options, FilterType.START_AFTER);
    }

    // ==========================================================================

    @Override
    public FilterResult apply(final String input) {
        final Matcher match = pattern.matcher(input);

        if (!match.find()) {
            final FilterResult.FilterPart part = 
                new FilterResult.FilterPart(true, 0, input.length(), this);
            return new FilterResult(Collections.singletonList(part));
        }

        // With include-match the cut is at the match start, so the matched prefix stays. Example:
        // "head START body" with pattern "START" and no include-match cuts at 10, keeping " body".
        final int filterEnd = (filterSettings.isIncludeMatch()) ? 
            match.start() : match.end();

        final FilterResult.FilterPart part1 = 
            new FilterResult.FilterPart(true, 0, filterEnd, this);
        final FilterResult.FilterPart part2 = 
            new FilterResult.FilterPart(false, filterEnd, input.length(), this);
        final List<FilterResult.FilterPart> list = new ArrayList<>(2);
        list.add(part1);
        list.add(part2);
        
        return new FilterResult(list);
    }
}
