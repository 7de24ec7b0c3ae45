package app.analytics;

import android.os.Bundle;

import app.breadcrumbs.AnalyticsEventReceiver;
import app.breadcrumbs.BreadcrumbSink;
import app.logging.Logger2;

public class FirebaseBreadcrumbs implements BreadcrumbListener, AnalyticsEventReceiver {
	public BreadcrumbSink listener;

	/**
	 * Produces {"name": name, "parameters": {...}}, with every bundle key copied as a parameter.
	 */
	public static String toJsonEvent(String name, Bundle bundle) throws q7.b_2 {
		q7.c_2 event = new q7.c_2();
		q7.c_2 parameters = new q7.c_2();
		for (String key : bundle.keySet())
			parameters.E(key, bundle.get(key));
		event.E("name", name);
		event.E("parameters", parameters);
		return event.toString();
	}

	@Override
	public void register(BreadcrumbSink sink) {
		this.listener = sink;
		Logger2.getInstance().logInfo("Registered Firebase Analytics event receiver for breadcrumbs");
	}

	@Override
	public void onAnalyticsEvent(String name, Bundle parameterBundle) {
		// Events that arrive before register supplies a sink are dropped. Serialization failures
		// are only logged.
		BreadcrumbSink l = this.listener;
		if (l != null)
			try {
				l.leaveBreadcrumb("$A$:" + toJsonEvent(name, parameterBundle));
			} catch (q7.b_2 e) {
				Logger2.getInstance().logWarning("Unable to serialize Firebase Analytics event to breadcrumb.");
			}
	}
}
