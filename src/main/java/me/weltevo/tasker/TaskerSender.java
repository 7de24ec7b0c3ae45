package me.weltevo.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URISyntaxException;
import java.util.Random;

import app.util.Logger2;

/**
 * The host's extras of the Tasker plug-in protocol: capabilities the host announces, variables
 * returned to it, the timeout an action asks for and the result of a finished action.
 */
public final class TaskerSender {
	private static final String EXTRAS = "net.dinglisch.android.tasker.extras.";
	private static final String HOST_CAPABILITIES = EXTRAS + "HOST_CAPABILITIES";
	private static final String VARIABLES = EXTRAS + "VARIABLES";
	private static final String RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";

	private static boolean hostSupports(Bundle extrasFromHost, int capabilities) {
		return extrasFromHost != null && (extrasFromHost.getInt(HOST_CAPABILITIES, 0) & capabilities) != 0;
	}

	/** Puts the variables into the result extras of a query. */
	public static void mergeExtras(Bundle resultExtras, Bundle variables) {
		resultExtras.putBundle(VARIABLES, variables);
	}

	public static boolean hostSupportsRelevantVariables(Bundle extrasFromHost) {
		return hostSupports(extrasFromHost, 32);
	}

	/** Names the variables ("%name\nTitle\nDescription") the plug-in will set. */
	public static void addRelevantVariables(Intent resultIntent, String[] variables) {
		resultIntent.putExtra(RELEVANT_VARIABLES, variables);
	}

	public static final class IntentExtras {
		/** Whether the host takes variables back from a condition query. */
		public static boolean wantsResult(Bundle extrasFromHost) {
			return hostSupports(extrasFromHost, 4);
		}
	}

	public static final class HostInfo {
		/** Whether the host takes variables back from an event, condition or action. */
		public static boolean supportsVariables(Bundle extrasFromHost) {
			return hostSupports(extrasFromHost, 2 | 4 | 8);
		}
	}

	public static final class IntentHelper {
		public static String describe(Intent intent) {
			return intent.getAction() + " " + intent.getExtras();
		}

		/** Gives a query request a message id that the host passes back with the query. */
		public static void prepareIntent(Intent intent) {
			Bundle passThrough = new Bundle();
			passThrough.putInt("net.dinglisch.android.tasker.MESSAGE_ID", new Random().nextInt());
			intent.putExtra(EXTRAS + "PASS_THROUGH_DATA", passThrough);
		}
	}

	public static final class ParamBundles {
		/** Names the bundle keys whose values the host replaces with variable values on fire. */
		public static void setVariableKeys(Bundle bundle, String[] keys) {
			StringBuilder sb = new StringBuilder();
			for (String key : keys) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(key);
			}
			if (sb.length() > 0)
				bundle.putString(EXTRAS + "VARIABLE_REPLACE_KEYS", sb.toString());
		}
	}

	public static final class TaskerResultSender {
		public static boolean isAvailable(Activity editActivity) {
			return hostSupports(editActivity.getIntent().getExtras(), 64);
		}

		public static boolean hostSupportsTimeout(Bundle extrasFromHost) {
			return hostSupports(extrasFromHost, 128);
		}

		public static void setTimeout(Intent resultIntent, int timeoutMillis) {
			resultIntent.putExtra(EXTRAS + "REQUESTED_TIMEOUT", timeoutMillis);
		}

		/**
		 * Tells the host that the action of the fire intent has finished, with its result code
		 * and variables. A fire intent without a completion intent is left unanswered.
		 */
		public static boolean send(Context context, Intent fireIntent, int resultCode, Bundle variables) {
			String uri = fireIntent == null ? null : fireIntent.getStringExtra(EXTRAS + "COMPLETION_INTENT");
			if (uri == null)
				return false;
			try {
				Intent completion = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
				completion.putExtra(EXTRAS + "RESULT_CODE", resultCode);
				if (variables != null)
					completion.putExtra(VARIABLES, variables);
				context.sendBroadcast(completion);
				return true;
			} catch (URISyntaxException e) {
				Logger2.logError(202401150001L, "tasker-finish", e);
				return false;
			}
		}
	}
}
