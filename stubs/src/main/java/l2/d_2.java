package l2;

/** Stand-in for Play services Tasks' OnFailureListener (d = onFailure). */
public interface d_2 {
    void d(Exception e);
}
