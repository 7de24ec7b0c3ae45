package app.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import app.util.Logger2;
import xp.CompanionLicence;

/**
 * Holds the pro (licence) state, which the companion licence app and licence links report; the
 * state is kept in the settings store. shouldOptimizeGpu() is the pro flag.
 */
public class SettingsSync {
	private static final String KEY_PRO = "xp_pro";
	private static final String KEY_CHECKED = "xp_checked";
	private static final long CHECK_INTERVAL = 24L * 60 * 60 * 1000;
	private static final String XP_PACKAGE = "me.weltevo.xp";

	public final SharedPreferences prefs;
	public final Context context;
	public final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();
	public boolean paused;
	public Boolean pendingStatus;

	public SettingsSync(SharedPreferences prefs, Context context) {
		this.prefs = prefs;
		this.context = context.getApplicationContext();
	}

	public SettingsSync(Context context) {
		this(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()), context);
	}

	public boolean shouldOptimizeGpu() {
		return prefs.getBoolean(KEY_PRO, false);
	}

	/**
	 * While paused, status changes are stored but listeners hear of them only when unpaused.
	 */
	public synchronized void setPaused(boolean paused) {
		this.paused = paused;
		if (!paused && pendingStatus != null) {
			Boolean status = pendingStatus;
			pendingStatus = null;
			notifyListeners(status);
		}
	}

	public boolean isUpdateDue() {
		return System.currentTimeMillis() - prefs.getLong(KEY_CHECKED, 0) > CHECK_INTERVAL;
	}

	public void checkAndSendRequest(Context context) {
		prefs.edit().putLong(KEY_CHECKED, System.currentTimeMillis()).apply();
		sendRequestBroadcast(context);
		CompanionLicence.requestStatus(context, this::onStatus);
	}

	/**
	 * The listener hears the current state at once and every change after.
	 */
	public void addListener(Consumer<Boolean> listener) {
		listeners.add(listener);
		listener.accept(shouldOptimizeGpu());
	}

	public boolean handleLink(String link) {
		boolean valid = CompanionLicence.verifyLink(link);
		if (valid) {
			onStatus(true);
		}
		return valid;
	}

	public boolean verifyUserAndTrack(String url) {
		boolean valid = handleLink(url);
		Logger2.getInstance().logEvent("xp_link_verify", String.valueOf(valid));
		return valid;
	}

	public boolean isXpAvailable() {
		try {
			context.getPackageManager().getPackageInfo(XP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Asks the companion app to report the licence state.
	 */
	public static void sendRequestBroadcast(Context context) {
		Intent intent = new Intent(XP_PACKAGE + ".REQUEST_STATUS");
		intent.setPackage(XP_PACKAGE);
		intent.putExtra("package", context.getPackageName());
		try {
			context.sendBroadcast(intent);
		} catch (Exception e) {
			Logger2.logError(202401010001L, "xp-request", e);
		}
	}

	public final synchronized void onStatus(boolean pro) {
		boolean changed = pro != shouldOptimizeGpu();
		prefs.edit().putBoolean(KEY_PRO, pro).apply();
		if (!changed) {
			return;
		}
		if (paused) {
			pendingStatus = pro;
		} else {
			notifyListeners(pro);
		}
	}

	private void notifyListeners(boolean pro) {
		for (Consumer<Boolean> l : listeners) {
			l.accept(pro);
		}
	}
}
