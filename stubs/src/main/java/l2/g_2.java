package l2;

/** Stand-in for Play services Tasks' SuccessContinuation (a = then). */
public interface g_2<T, R> {
    h_2<R> a(T result) throws Exception;
}
