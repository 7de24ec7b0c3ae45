package app.breadcrumbs;

import android.os.Bundle;

/** Stand-in for Crashlytics' AnalyticsEventReceiver (not served). */
public interface AnalyticsEventReceiver {
    void onAnalyticsEvent(String name, Bundle parameters);
}
