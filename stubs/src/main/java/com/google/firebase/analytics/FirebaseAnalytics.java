package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.breadcrumbs.AnalyticsEventReceiver;

/**
 * Stand-in for Firebase Analytics (not served). Sends nothing anywhere: events go to the
 * registered receivers (the crash reporter's breadcrumbs) only while collection is enabled.
 */
public class FirebaseAnalytics implements s3.a_2 {
    private static FirebaseAnalytics instance;

    public final List<AnalyticsEventReceiver> receivers = new ArrayList<>();
    private boolean collectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) return;
        for (AnalyticsEventReceiver r : receivers) {
            r.onAnalyticsEvent(name, params != null ? params : new Bundle());
        }
    }

    /** AnalyticsConnector.logEvent: the origin is not kept. */
    @Override
    public void e(String origin, String name, Bundle params) {
        logEvent(name, params);
    }

    public void setUserProperty(String name, String value) {
    }

    public void setUserId(String id) {
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
