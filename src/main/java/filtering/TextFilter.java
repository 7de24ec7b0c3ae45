package filtering;

import me.weltevo.filter.FilterResult;

/**
 * A text filter: splits a text into the parts it keeps and the parts it drops.
 */
public interface TextFilter {
    FilterResult apply(String input);
}
