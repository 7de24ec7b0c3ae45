/*
 * Splits the input into ranges that lie between a start marker and an end marker, given as the
 * first two fields of a comma-separated filter string. Depending on onlyTextBetween, either the
 * text inside those ranges is kept and everything else marked removed, or the reverse. It matches
 * with its own start and end patterns rather than with the pattern compiled by the base class.
 */
package me.weltevo.filter;

import app.util.CsvWriter;
import filtering.FilterOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BetweenFilter extends StringFilter {
    private static final long serialVersionUID = -225_136_299_099_561_092L;
    
    // ======================================================================

    /** If TRUE, only the text between the two strings are included */
    private boolean onlyTextBetween;
    private final Pattern startPattern;
    private final Pattern endPattern;
    private final boolean valid;

    public BetweenFilter(String filter, FilterOptions options, 
            boolean onlyTextBetween) {
        super(filter, options, 
            onlyTextBetween ? FilterType.ONLY_BETWEEN : FilterType.REMOVE_BETWEEN);
        this.onlyTextBetween = onlyTextBetween;

        final String[] parts = CsvWriter.splitRow(filter, ',');
        final boolean caseSensitive = options.isCaseSensitive();
        final boolean regex = options.isRegex();

        // Case-insensitive unless case-sensitive is requested, and literal unless regex is on;
        // unlike the base class no MULTILINE flag is added.
        int offset
            = (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE)
            | (regex ? 0 : Pattern.LITERAL);
        boolean barf = false;

        // Build the first pattern.  There may be none.  If missing, the
        // first pattern simply matches an empty string at the beginning of a
        // region.  The last pattern, when missing, should match an empty
        // string at the end of the region.
        if ((parts.length > 0) && (parts[0].length() > 0)) {
            startPattern = Pattern.compile(parts[0], offset);
            barf = true;
        } else {
            // The LITERAL bit is cleared so that the anchor is compiled as an anchor rather than
            // as literal text.
            startPattern = Pattern.compile("\\A", offset & ~Pattern.LITERAL);
        }

        // Build the last pattern; it's optional.  A zero-length range ends
        // at just the end of the string.
        if ((parts.length > 1) && (parts[1].length() > 0)) {
            endPattern = Pattern.compile(parts[1], offset);
            barf = true;
        } else {
            endPattern
                = Pattern.compile("\\z", offset & ~Pattern.LITERAL);
        }

        // True when at least one of the two markers was given; hasPattern reports this instead of
        // the base class test.
        valid = barf;
    }

    @Override
    public FilterResult apply(String input) {
        final Matcher startMatch    = startPattern.matcher(input);
        final Matcher endMatch      = endPattern.matcher(input);
        final List<FilterResult.FilterPart> list = new ArrayList<>(8);

        final int len = input.length();
        int startPos = 0;

        while (startPos < input.length()) {
            final FilterResult.FilterPart per1;
            // With no further start marker, the rest of the input is outside any range.
            if (startMatch.find() == false) {
                per1 = new FilterResult.FilterPart(onlyTextBetween, startPos, input.length(), this);
                list.add(per1);
                break;
            }
            
            // With include-match the range begins at the start marker, so the marker is kept with
            // the range; otherwise it lands in the outside text before it.
            final int start = (filterSettings.isIncludeMatch()) ? 
                startMatch.start() :
                startMatch.end();
            if (start - startPos > 0)
                list.add(new FilterResult.FilterPart(onlyTextBetween, startPos, start, this));

            endMatch.region(start, input.length());
            // A start marker without an end marker after it treats the rest of the input as
            // outside text.
            if (endMatch.find() == false) {
                list.add(new FilterResult.FilterPart(onlyTextBetween, start, input.length(), this));
                break;
            }

            if (filterSettings.isIncludeMatch()) {
                startPos = endMatch.end();
            } else {
                startPos = endMatch.start();
            }
                        
            // The next start search begins after the end marker. Example: "a[b]c" with markers "["
            // and "]", no include-match and onlyTextBetween on gives removed "a[", kept "b", then
            // removed "]c", so the result is "b".
            startMatch.region(endMatch.end(), len);            
            list.add(new FilterResult.FilterPart(!onlyTextBetween, start, startPos, this));
        }
        
        return new FilterResult(list);
    }

    @Override
    public boolean hasPattern() { return valid; }
}
