package app.crash;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.analytics.CrashlyticsAnalyticsBridge;
import app.analytics.FirebaseBreadcrumbs;

/**
 * Stand-in for Firebase Crashlytics (not served). Sends no report anywhere: keys, log lines,
 * breadcrumbs from analytics events (through the tree's own FirebaseBreadcrumbs) and recorded
 * exceptions stay in memory; each recorded exception is reported to analytics as "_ae" with
 * origin "clx" (through CrashlyticsAnalyticsBridge), as the library does.
 */
public class CrashReporter {
    private static CrashReporter instance;

    public final Map<String, String> keys = new LinkedHashMap<>();
    public final List<String> logs = new ArrayList<>();
    public final List<Throwable> exceptions = new ArrayList<>();
    public String userId;
    private final CrashlyticsAnalyticsBridge analyticsBridge;

    private CrashReporter() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(null);
        FirebaseBreadcrumbs breadcrumbs = new FirebaseBreadcrumbs();
        breadcrumbs.register(this::log);
        analytics.receivers.add(breadcrumbs);
        analyticsBridge = new CrashlyticsAnalyticsBridge(analytics);
    }

    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public void recordException(Throwable t) {
        synchronized (this) {
            exceptions.add(t);
        }
        Bundle params = new Bundle();
        params.putLong("timestamp", System.currentTimeMillis());
        analyticsBridge.logEvent("_ae", params);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }
}
