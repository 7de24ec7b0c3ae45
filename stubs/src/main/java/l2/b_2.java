package l2;

/** Stand-in for Play services Tasks' OnCanceledListener (a = onCanceled). */
public interface b_2 {
    void a();
}
