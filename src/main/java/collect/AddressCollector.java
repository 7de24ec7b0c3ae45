package collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects values without duplicates; each addition adds its weight to the value. values() lists
 * them by total weight, highest first, and in the order first added where weights are equal.
 */
public class AddressCollector<T> {
	public final Map<T, Integer> weights = new LinkedHashMap<>();

	public void add(T value, int weight) {
		final Integer old = weights.get(value);
		weights.put(value, old == null ? weight : old + weight);
	}

	public Collection<T> values() {
		final List<Map.Entry<T, Integer>> entries = new ArrayList<>(weights.entrySet());
		Collections.sort(entries, (a, b) -> Integer.compare(b.getValue(), a.getValue()));
		final List<T> sorted = new ArrayList<>(entries.size());
		for (Map.Entry<T, Integer> entry : entries) {
			sorted.add(entry.getKey());
		}
		return sorted;
	}
}
