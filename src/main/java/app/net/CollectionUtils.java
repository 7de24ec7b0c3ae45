package app.net;

import java.util.Collections;
import java.util.List;

/**
 * Collection helpers.
 */
public class CollectionUtils {
	public static <T extends Comparable<? super T>> void sort(List<T> list) {
		Collections.sort(list);
	}
}
