/*
 * Keeps or removes lines that contain a pattern. It wraps the pattern in a whole-line expression
 * and delegates to an InExcludeFilter. The containing argument chooses between the two filter
 * types.
 */
package me.weltevo.filter;

import com.google.android.material.datepicker.k_2;

import java.util.regex.Pattern;

import strings.Concat;

public class LinesFilter extends StringFilter {
    private final InExcludeFilter inExcludeFilter;

    public LinesFilter(String uncompiledPattern, FilterSettings settings, boolean containing) {
        super(uncompiledPattern, settings, containing ? FilterType.ONLY_LINES_CONTAINING : FilterType.REMOVE_LINES_CONTAINING);

        if(settings.isSet(1)){
            // Compiling here makes an invalid expression throw from the constructor; otherwise the
            // text is quoted so it matches literally.
            Pattern.compile(uncompiledPattern);
        } else {
            uncompiledPattern = Pattern.quote(uncompiledPattern);
        }

        // For example, literal "foo" becomes "^.*\Qfoo\E.*$?".
        String regexp = Concat.of("^.*", uncompiledPattern, ".*$?");

        // Bit 1 is forced on because the built string is always an expression.
        FilterSettings newBitFlags = new FilterSettings(settings.flags | 1);

        this.inExcludeFilter = new InExcludeFilter(regexp, newBitFlags, containing);
    }

    @Override
    public final k_2 filter(String value) {
        return inExcludeFilter.filter(value);
    }
}
