/*
 * Splits the input into ranges kept between matches and matched ranges marked removed, each
 * carrying its replacement text. The filter string holds the find text and the replacement,
 * separated by a fixed separator character; apply uses its own compiled pattern rather than the
 * one from the base class.
 */
package me.weltevo.filter;

import app.util.CsvWriter;
import filtering.FilterOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FindReplaceFilter extends StringFilter {
    private static final long serialVersionUID = 1_429_811_368_195_165_300L;

    // ===========================================================================

    /** The replacement text. */
    private final String replacement;

    /** The pattern to find, or {@code null} if the pattern is empty. */
    private final Pattern realPattern;

    public FindReplaceFilter(String filter, FilterOptions options) {
        // Include-match is always switched off for this filter.
        super(filter, options.withIncludeMatch(false), FilterType.FIND_REPLACE);
        final String[] args = CsvWriter.splitRow(filter, '\u2192');
        // A missing replacement becomes the empty string, so matches are removed without a
        // substitute.
        replacement = (args.length > 1) ? args[1] : "";

        String pattern = (args.length > 0) ? args[0] : "";
        final boolean caseSensitive = options.isCaseSensitive();
        final boolean regex     = options.isRegex();

        int offset = (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
        // An empty find text leaves realPattern null, so apply keeps the whole input and
        // hasPattern reports false.
        if (pattern.length() == 0) {
            realPattern = null;

        } else if (regex) {
            realPattern = Pattern.compile(pattern, offset);

        } else {
            realPattern = Pattern.compile(Pattern.quote(pattern), offset);
        }
    }

    // ===========================================================================

    @Override
    public FilterResult apply(String input) {
        final List<FilterResult.FilterPart> list = new ArrayList<>();
        if (realPattern == null) {
            list.add(new FilterResult.FilterPart(false, 0, input.length(), this));

        } else {
            final Matcher match = realPattern.matcher(input);
            int begin = 0;
            final StringBuffer sb = new StringBuffer((replacement != null) ? replacement.length() : 16);
            while (match.find()) {
                // Adjacent matches produce a zero-length kept part here, which adds nothing to the
                // lengths or the text.
                list.add(new FilterResult.FilterPart(false, begin, match.start(), this));
                final String actreplace;
                if (replacement != null) {
                    // appendReplacement also copies the text before the match;
                    // keep only the replacement itself. Without regex, '$' and '\' are plain text.
                    match.appendReplacement(sb, filterSettings.isRegex() ? replacement : Matcher.quoteReplacement(replacement));
                    // Since sb is cleared after each match and the matcher's append position is
                    // the previous match end, the appended prefix has length match.start() -
                    // begin. Example: input "x1y22" with regex "\d+" and replacement "<$0>" gives
                    // "<1>", then "<22>".
                    actreplace = sb.substring(match.start() - begin);
                    sb.setLength(0);
                } else actreplace = null;
                list.add(new FilterResult.FilterPart(true, match.start(), match.end(), this, actreplace));
                begin = match.end();
            }

            // Text after the last match is kept; with no match at all the whole input is a single
            // kept part.
            if (begin < input.length()) {
                list.add(new FilterResult.FilterPart(false, begin, input.length(), this));
            }
        }
        return new FilterResult(list);
    }

    @Override
    public boolean hasPattern() {
        return realPattern != null;
    }
}
