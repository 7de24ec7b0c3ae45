package app.analytics;

import android.os.Bundle;

/** Stand-in for Crashlytics' AnalyticsEventLogger (not served). */
public interface AnalyticsEventListener {
    void logEvent(String event, Bundle parameters);
}
