/*
 * Splits the input at the first match of the pattern: text before the cut is kept and text from
 * the cut on is marked removed. If nothing matches, the whole input is kept.
 */
package me.weltevo.filter;

import filtering.FilterOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Strips everything after a given suffix.
 */
public class EndingFilter extends StringFilter {
    private static final long serialVersionUID = -7_698_088_659_263_193_679L;

    // ==========================================================================

    public EndingFilter(final String uncompiledPattern, final FilterOptions options) {
        super(uncompiledPattern, options, StringFilter.FilterType.END_BEFORE);
    }

    // ==========================================================================

    @Override
    public FilterResult apply(String input) {
        final Matcher match = pattern.matcher(input);

        if (!match.find()) {
            final FilterResult.FilterPart part = 
                new FilterResult.FilterPart(false, 0, input.length(), this);
            return new FilterResult(Collections.singletonList(part));
        }

        // With include-match the cut is at the match end, so the matched suffix stays. Example:
        // "abcEND tail" with "END" keeps "abcEND" and removes " tail".
        final int start = (filterSettings.isIncludeMatch()) ? match.end() : match.start();
        final FilterResult.FilterPart part1 =
            new FilterResult.FilterPart(false, 0, start, this);
        final FilterResult.FilterPart part2 =
            new FilterResult.FilterPart(true, start, input.length(), this);
        final List<FilterResult.FilterPart> list = new ArrayList<>(2);
        list.add(part1);
        list.add(part2);

        return new FilterResult(list);
    }
}
