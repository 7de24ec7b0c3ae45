package l2;

import java.util.concurrent.Executor;

/**
 * Stand-in for Play services Tasks' Task (not served on Maven Central); only the members the tree calls:
 * n isComplete, o isSuccessful, l getResult, k getException, p onSuccessTask,
 * e/d/a addOnSuccessListener/addOnFailureListener/addOnCanceledListener.
 */
public abstract class h_2<T> {
    public abstract boolean n();
    public abstract boolean o();
    public abstract T l();
    public abstract Exception k();
    public abstract <R> h_2<R> p(Executor executor, g_2<T, R> continuation);
    public abstract h_2<T> e(Executor executor, e_2<? super T> listener);
    public abstract h_2<T> d(Executor executor, d_2 listener);
    public abstract h_2<T> a(Executor executor, b_2 listener);
}
