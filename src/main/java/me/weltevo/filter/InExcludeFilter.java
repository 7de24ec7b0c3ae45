/*
 * Marks the input either to keep only the text matching the pattern or to remove it, depending on
 * the exclusive flag. It walks the matches in order, marking each gap before a match and the match
 * itself with opposite flags, and in exclusive mode keeps one separator character from each such
 * gap so that kept matches do not run together.
 */
package me.weltevo.filter;

import app.util.StringUtils;
import filtering.FilterOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 *  Marks the text that matches a given pattern.
 */
public class InExcludeFilter extends StringFilter {
    private static final long serialVersionUID = 1_429_811_368_195_165_300L;

    // ===========================================================================

    private boolean exclusive;

    public InExcludeFilter(
        final String filter, final FilterOptions filterOptions, final boolean exclusive
    ) {
        // Include-match is always switched off; exclusive selects keeping only matches, otherwise
        // matches are removed.
        super(filter, filterOptions.withIncludeMatch(false), exclusive 
            ? FilterType.ONLY_MATCHING 
            : FilterType.NOT_MATCHING);
        this.exclusive = exclusive;
    }

    // ===========================================================================

    @Override
    public FilterResult apply(final String input) {
        final List<FilterResult.FilterPart> list = new ArrayList<>();

        final Matcher match = pattern.matcher(input);
        int begin = 0;
        while (match.find()) {
            boolean flag = false;
            
            // Keep one line break between the matches
            if (exclusive) {
                // The first line break in the gap is preferred; only without one is the first
                // separator found by StringUtils.indexOfSpace used. Example: "ab\ncdX" with "X"
                // keeps the line break at 2 and "X", giving "\nX".
                String sub = input.substring(begin, match.start());
                int pos = sub.indexOf('\n');
                if (pos == -1)  // No \n, look for another separator
                    pos = StringUtils.indexOfSpace(sub);
                if (pos != -1) {
                    pos += begin;
                    if (begin < pos)
                        list.add(new FilterResult.FilterPart(true, begin, pos, this));
                    list.add(new FilterResult.FilterPart(false, pos, pos + 1, this));
                    if (pos + 1 < match.start())
                        list.add(new FilterResult.FilterPart(true, pos + 1, match.start(), this));
                    flag = true;
                }
            }
            if (!flag)
                list.add(new FilterResult.FilterPart(exclusive, begin, match.start(), this));
            list.add(new FilterResult.FilterPart(!exclusive, 
                match.start(), match.end(), this, null));
            begin = match.end();
        }

        // Text after the last match gets the gap flag; in exclusive mode no separator is kept from
        // it.
        if (begin < input.length()) {
            list.add(new FilterResult.FilterPart(exclusive, begin, input.length(), this));
        }
        return new FilterResult(list);
    }

}
