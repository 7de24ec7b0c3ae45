package app.net;

/**
 * Two values, ordered by the first, then by the second.
 */
public class Pair<A extends Comparable<A>, B extends Comparable<B>> implements Comparable<Pair<A, B>> {
	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public int compareTo(Pair<A, B> other) {
		int cmp = first.compareTo(other.first);
		return cmp != 0 ? cmp : second.compareTo(other.second);
	}
}
