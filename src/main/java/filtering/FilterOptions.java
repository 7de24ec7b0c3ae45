package filtering;

import java.io.Serializable;

/**
 * The options of a text filter, stored as the bits of one int.
 */
public class FilterOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int REGEX = 1, CASE_SENSITIVE = 2, INCLUDE_MATCH = 4, REVERSED = 8;

    private int flags;

    public FilterOptions() {
    }

    public FilterOptions(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    private boolean isSet(int bit) {
        return (flags & bit) != 0;
    }

    private void set(int bit, boolean on) {
        flags = on ? flags | bit : flags & ~bit;
    }

    public boolean isRegex() {
        return isSet(REGEX);
    }

    public void setRegex(boolean regex) {
        set(REGEX, regex);
    }

    public boolean isCaseSensitive() {
        return isSet(CASE_SENSITIVE);
    }

    public void setCaseSensitive(boolean caseSensitive) {
        set(CASE_SENSITIVE, caseSensitive);
    }

    public boolean isIncludeMatch() {
        return isSet(INCLUDE_MATCH);
    }

    public void setIncludeMatch(boolean includeMatch) {
        set(INCLUDE_MATCH, includeMatch);
    }

    /** A copy of these options with includeMatch set as given. */
    public FilterOptions withIncludeMatch(boolean includeMatch) {
        FilterOptions copy = new FilterOptions(flags);
        copy.setIncludeMatch(includeMatch);
        return copy;
    }

    public boolean isReversed() {
        return isSet(REVERSED);
    }

    public void setReversed(boolean reversed) {
        set(REVERSED, reversed);
    }
}
