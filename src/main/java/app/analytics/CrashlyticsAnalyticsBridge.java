package app.analytics;

import android.os.Bundle;

/**
 * Forwards analytics events to the analytics connector with the origin "clx".
 */
public class CrashlyticsAnalyticsBridge implements AnalyticsEventListener {
	public final s3.a_2 analytics;

	public CrashlyticsAnalyticsBridge(s3.a_2 analytics) {
		this.analytics = analytics;
	}

	@Override
	public void logEvent(String event, Bundle parameters) {
		// The origin is always "clx". Event and parameters pass through unchanged.
		analytics.e("clx", event, parameters);
	}
}
