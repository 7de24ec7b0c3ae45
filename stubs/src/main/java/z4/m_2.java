package z4;

/**
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue (not served):
 * a asString, b asLong, c asBoolean, d getSource.
 */
public interface m_2 {
    String a();
    long b();
    boolean c();
    int d();
}
