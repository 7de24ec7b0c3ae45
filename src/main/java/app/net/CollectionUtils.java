package app.net;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CollectionUtils {

	public static boolean containsAny(Collection<?> a, Collection<?> b) {
		return !Collections.disjoint(a, b);
	}

	public static <T extends Comparable<? super T>> void sort(List<T> list) {
		Collections.sort(list);
	}
}
