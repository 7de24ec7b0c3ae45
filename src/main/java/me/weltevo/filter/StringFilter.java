/*
 * Base class of the string filters: it stores the raw pattern, the options and the filter type,
 * and compiles one Pattern from the raw text when constructed. Subclasses implement apply, and
 * some of them compile their own patterns from parts of the raw text instead.
 */
package me.weltevo.filter;

import filtering.FilterOptions;
import filtering.TextFilter;

import java.io.Serializable;
import java.util.regex.Pattern;

public abstract class StringFilter implements TextFilter, Serializable {
    private static final long serialVersionUID = -2_270_035_203_215_258_290L;

    // ==========================================================================

    public final FilterOptions filterSettings;
    
    private final String uncompiledPattern;
    
    /** The type of filter; set based on how each constructor was called. */
    private final FilterType filterType;
    
    /** The compiled pattern. */
    public final Pattern pattern;

    public StringFilter(String uncompiledPattern, final FilterOptions opts, 
            final FilterType filterType
    ) {
        // The raw text is stored before quoting, so getUncompiledPattern and hasPattern see what
        // the caller gave.
        this.uncompiledPattern = uncompiledPattern;
        this.filterType = filterType;
        this.filterSettings = opts;
        // Case-insensitive unless case-sensitive is requested; regex patterns get MULTILINE so
        // that ^ and $ match at each line, while plain text is quoted to match literally.
        int patternOffset = (opts.isCaseSensitive() == false) ? Pattern.CASE_INSENSITIVE : 0;
        if (opts.isRegex()) {
            patternOffset += Pattern.MULTILINE;
        } else {
            uncompiledPattern = Pattern.quote(uncompiledPattern);
        }
        pattern = Pattern.compile(uncompiledPattern, patternOffset);
    }

    // ==========================================================================

    public FilterOptions getFilterSettings() {
        return filterSettings;
    }
    
    public FilterType getFilterType() {
        return filterType;
    }

    public String getUncompiledPattern() {
        return uncompiledPattern;
    }

    public boolean hasPattern() {
        return uncompiledPattern != null && uncompiledPattern.length() > 0;
    }

    // ==========================================================================

    public enum FilterType {
        START_AFTER,
        END_BEFORE,
        ONLY_BETWEEN,
        REMOVE_BETWEEN,
        ONLY_MATCHING,
        NOT_MATCHING,
        FIND_REPLACE,
        ONLY_NUMBERS,
        REMOVE_NUMBERS,
        SAVE_VARIABLE,
        APPEND_VARIABLE,
        RESET_TEXT
    }

}
