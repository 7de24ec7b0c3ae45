/*
 * Marks lines of a text that repeat an earlier one. When a pattern is given, it instead marks
 * lines whose matches were already seen. The text is split on newlines and seen keys go into one
 * set. Each line gets a Region spanning its characters plus newline in the original text, with a
 * duplicate flag. The regions are returned wrapped in k_2. Text is lowercased unless setting 2 is
 * set.
 */
package me.weltevo.filter;

import text.TextUtil;

import com.google.android.material.datepicker.k_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;

public class DuplicateLinesFilter extends StringFilter {
    public DuplicateLinesFilter(String uncompiledPattern, FilterSettings settings, FilterType filterType) {
        super(uncompiledPattern, settings, filterType);
    }

    @Override
    public final k_2 filter(String value) {
        String[] lines = value.split("\n");
        HashSet<String> set = new HashSet<String>(128);
        List<Region> regions = new ArrayList<Region>();

        int currentIndex = 0;
        // we don't care about duplicate empty lines
        boolean ignoreEmptyLines = false;
        for (String line: lines) {
            boolean isEmpty = TextUtil.isBlank(line);
            // A blank line counts as a duplicate only right after a kept blank line. For
            // "a","","","b", the first blank is kept and sets the flag, the second is marked, and
            // "b" clears the flag.
            boolean isDuplicate = isEmpty && ignoreEmptyLines;

            if(!isDuplicate && !isEmpty) {
                if(!filterSettings.isSet(2)) {
                    line = line.toLowerCase();
                }

                if(!uncompiledPattern.isEmpty()) {
                    Matcher matcher = pattern.matcher(line);

                    while(matcher.find()) {
                        String match = matcher.group();
                        // Every match is added even after one repeats, so later lines see all of
                        // them. A line with no matches is never marked.
                        if(!set.add(match)) {
                            isDuplicate = true;
                        }
                    }
                } else {
                    if(!set.add(line)) {
                        isDuplicate = true;
                    }
                }
            }

            if(!isDuplicate) {
                ignoreEmptyLines = isEmpty;
            }


            // Then records the region of this line, three steps
            int subStart;
            int subLength;

            // Step 1: Define the start of the region we want to filter
            subStart = currentIndex;

            // Step 2: Define the length of our region (including new line)
            subLength = (line.length()) + 1;
            // Clamps the end to the text length because the last line has no newline. For
            // "ab\ncd", "cd" starts at 3 and its length 3 becomes 5-3=2.
            subLength = Math.min(subLength + subStart, value.length()) - subStart;

            // Step 3: Add the new region
            regions.add(new Region(subStart, subStart + subLength, null, isDuplicate));

            // Adding 1 skips the newline removed by split, keeping offsets aligned with the
            // original text.
            currentIndex += line.length()+1;
        }


        return new k_2(regions);
    }
}
