package s3;

import android.os.Bundle;

/** Stand-in for Firebase's AnalyticsConnector (not served): e = logEvent(origin, name, params). */
public interface a_2 {
    void e(String origin, String name, Bundle params);
}
