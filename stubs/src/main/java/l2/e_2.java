package l2;

/** Stand-in for Play services Tasks' OnSuccessListener (b = onSuccess). */
public interface e_2<T> {
    void b(T result);
}
