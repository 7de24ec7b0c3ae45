/*
 * Builds a StringFilter from a filter type, a pattern and options. createFromCode turns a numeric
 * code into a filter type, fixing the reversed option for codes below 10. It then calls
 * createFilter on a new instance for that type, which picks the filter class.
 */
package me.weltevo.filter;

import java.io.Serializable;

import filtering.FilterOptions;

public class FilterFactory2 implements FilterFactory<StringFilter>, Serializable
{

    /**
     * Maps a legacy filter code (below 10) to its filter type and flag, then creates the filter.
     * Codes from 10 on are taken as filter type ordinal plus 10.
     */
    public static StringFilter createFromCode(int code, String pattern, int options) {

        FilterOptions filterOptions = new FilterOptions(options);

        // Codes 10 and up, and unlisted codes below 10, keep this reversed bit from the options.
        boolean reversed = filterOptions.isReversed();
        // Codes 0 to 5 fix both the code and the reversed flag. Code 4, for example, becomes 11
        // with reversed set, which gives ordinal 1.
        if (code < 10) {
            switch (code) {
            case 5:
                reversed = false;
                code = 11;
                break;
            case 4:
                reversed = true;
                code = 11;
                break;
            case 3:
                reversed = false;
                code = 15;
                break;
            case 2:
                reversed = false;
                code = 14;
                break;
            case 1:
                reversed = false;
                code = 10;
                break;
            case 0:
                reversed = true;
                code = 10;
                break;
            default:
                code = 10;
            }
        }

        code -= 10;
        // code minus 10 must be a valid FilterType ordinal; otherwise this throws
        // ArrayIndexOutOfBoundsException.
        StringFilter.FilterType type = StringFilter.FilterType.values()[code];                
        FilterFactory2 factory = new FilterFactory2(type);

        // Writes the chosen flag into the options object that the filter receives.
        filterOptions.setReversed(reversed);
        return factory.createFilter(pattern, filterOptions);

    }

    public final StringFilter.FilterType filterType;

    public FilterFactory2(StringFilter.FilterType type) {
        this.filterType = type;
    }

    @Override
    public StringFilter.FilterType getFilterType() {
        return filterType;
    }

    @Override
    public StringFilter createFilter(String address, FilterOptions filterOptions) {
        switch (this.filterType) {
        case START_AFTER:
            return new BeginningFilter(address, filterOptions);
        case END_BEFORE:
            return new EndingFilter(address, filterOptions);
        // The boolean is true for the ONLY_ variants and false for their REMOVE_BETWEEN and
        // NOT_MATCHING counterparts.
        case ONLY_BETWEEN:
            return new BetweenFilter(address, filterOptions,true);
        case REMOVE_BETWEEN:
            return new BetweenFilter(address, filterOptions,false);
        case ONLY_MATCHING:
            return new InExcludeFilter(address, filterOptions, true);
        case NOT_MATCHING:
            return new InExcludeFilter(address, filterOptions, false);
        case FIND_REPLACE:
            return new FindReplaceFilter(address, filterOptions);
        default:
            throw new Error("unknown case: " + this.filterType);
        }
    }

}
