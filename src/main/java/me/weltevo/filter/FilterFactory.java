/*
 * Pairs a filter type with a method that builds filters of that type.
 */
package me.weltevo.filter;

import filtering.FilterOptions;
import filtering.TextFilter;

public interface FilterFactory <T extends TextFilter> {
    StringFilter.FilterType getFilterType();
    T createFilter(String pattern, FilterOptions options);
}
