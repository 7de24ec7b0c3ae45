package app.net;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Collection helpers.
 */
public class CollectionUtils {
	public static <T extends Comparable<? super T>> void sort(List<T> list) {
		Collections.sort(list);
	}

	/** True when the two share at least one element, compared by equals. */
	public static boolean containsAny(Collection<?> a, Collection<?> b) {
		for (Object o : b) {
			if (a.contains(o)) {
				return true;
			}
		}
		return false;
	}
}
