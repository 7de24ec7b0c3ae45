/*
 * Holds the parts a filter split its input into, each a range flagged included, meaning removed
 * from the output and optionally replaced by its replacement text, or not included, meaning kept.
 * The constructor totals the lengths once from the list, and buildText and applyEdits walk the
 * same list in order to produce the filtered text or to edit an HtmlEditor.
 */
package me.weltevo.filter;

import app.net.HtmlEditor;
import filtering.TextFilter;

import java.util.List;
import java.util.ListIterator;

public class FilterResult {
    // =========================================================================   

    public static class FilterPart {
        /**
         * True marks the range as removed, with replacement shown in its place when that is not
         * null; false marks it as kept.
         */
        public final boolean included;
        public final int start;
        public final int end;
        public final TextFilter filter;
        public final String replacement;

        public FilterPart(boolean include, int start, int end, TextFilter filter) {
            this(include, start, end, filter, null);
        }

        public FilterPart(boolean include, int start, int end, TextFilter filter,
                String replacement
        ) {
            this.included = include;
            this.start = start;
            this.end = end;
            this.filter = filter;
            this.replacement = replacement;
        }

        public static boolean getIncludedFlag(FilterPart part) {
            return part.included;
        }

        public static String getReplacementOf(FilterPart part) {
            return part.replacement;
        }

        public static int getStartOf(FilterPart part) {
            return part.start;
        }

        public static int getEndOf(FilterPart part) {
            return part.end;
        }

        public int getEnd() { return end; }
        public int getStart() { return start; }
        public String getReplacement() { return replacement; }
        public boolean isIncluded() { return included; }
    } 
    
    // ===============================================================================

    public FilterResult(final List<FilterPart> list) {
        // Keeps the given list itself and sums lengths: kept ranges and replacement texts add to
        // visibleLength, removed ranges to hiddenLength. Example: kept 0..3, then removed 3..5
        // replaced by "xyz", gives visible 6, hidden 2 and replacement 3.
        if (list == null) throw new IllegalArgumentException("parts = null");
        this.parts = list;
        for (FilterPart part: list) {
            if (!part.isIncluded()) {
                visibleLength += part.getEnd() - part.getStart();
            } else {
                hiddenLength += part.getEnd() - part.getStart();
                if (part.getReplacement() != null) {
                    final int partLength = part.getReplacement().length();
                    replacementLength += partLength;
                    visibleLength += partLength;
                }
            }
        }
    }

    public void applyEdits(final HtmlEditor editor) {
        // Walks from the last part to the first, so removing a later range does not shift the
        // offsets of earlier ones still to be edited.
        final ListIterator<FilterPart> iter = parts.listIterator(parts.size());
        while (iter.hasPrevious()) {
            final FilterPart part = iter.previous();
            if (!FilterPart.getIncludedFlag(part)) continue;
            editor.removeRange(FilterPart.getStartOf(part), FilterPart.getEndOf(part));
            if (FilterPart.getReplacementOf(part) != null) {
                editor.insert(FilterPart.getStartOf(part),
                    FilterPart.getReplacementOf(part).length());
            }
        }
    }

    /** The parts the input was split into. */
    public List<FilterPart> parts;

    public int replacementLength;

    public int hiddenLength;

    public int visibleLength;
    
    public String buildText(final String input) {
        // visibleLength is exactly the length of the built text, so it serves as the builder
        // capacity.
        final StringBuilder sb = new StringBuilder(getVisibleLength());
        for (FilterPart part: parts) {
            if (!part.isIncluded()) {
                sb.append(input, part.getStart(), part.getEnd());
            } else if (part.getReplacement() != null) {
                sb.append(part.getReplacement());
            }
        }
        return sb.toString();
    }
    
    public List<FilterPart> getParts() {
        return parts;
    }

    public String buildAnnotatedText(final String input) {
        final StringBuilder sb = new StringBuilder(getVisibleLength());
        for (FilterPart part: parts) {
            // Every part's original text is appended whether kept or removed, followed by its
            // replacement, so the result shows both the source and what replaced it.
            sb.append(input.substring(part.getStart(), part.getEnd()));
            if (part.getReplacement() != null)
                sb.append(part.getReplacement());
        }
        return sb.toString();
    }

    public int getVisibleLength() {
        return visibleLength;
    }

    public boolean hasReplacements() { return replacementLength > 0; }
}
