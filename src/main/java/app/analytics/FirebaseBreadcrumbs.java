/*
 * Turns analytics events into breadcrumbs. Once register stores a sink, each onAnalyticsEvent
 * serializes the event name and bundle to JSON and passes it to that sink with a "$A$:" prefix.
 * Events that arrive before registration are dropped, and serialization failures are logged
 * instead of thrown.
 */
package app.analytics;

import android.os.Bundle;

import app.breadcrumbs.AnalyticsEventReceiver;
import app.breadcrumbs.BreadcrumbSink;
import app.util.Logger2;

public class FirebaseBreadcrumbs implements BreadcrumbListener, AnalyticsEventReceiver {
	public BreadcrumbSink listener;

	/**
	 * Builds an object of the form {"name": name, "parameters": {...}} by copying every bundle key
	 * with its value. JSONObject.put throws for unsupported values, and the caller catches that.
	 */
	public static String toJsonEvent(String name, Bundle bundle) throws org.json.JSONException {
		org.json.JSONObject event = new org.json.JSONObject();
		org.json.JSONObject parameters = new org.json.JSONObject();
		for (String key : bundle.keySet())
			parameters.put(key, bundle.get(key));
		event.put("name", name);
		event.put("parameters", parameters);
		return event.toString();
	}

	@Override
	public void register(BreadcrumbSink sink) {
		this.listener = sink;
		Logger2.getInstance().logInfo("Registered Firebase Analytics event receiver for breadcrumbs");
	}

	@Override
	public void onAnalyticsEvent(String name, Bundle parameterBundle) {
		// The field is read once into a local, so the null check and the call both use the same
		// sink.
		BreadcrumbSink l = this.listener;
		if (l != null)
			try {
				l.leaveBreadcrumb("$A$:" + toJsonEvent(name, parameterBundle));
			} catch (org.json.JSONException e) {
				Logger2.getInstance().logInfo("Unable to serialize Firebase Analytics event to breadcrumb.");
			}
	}
}
