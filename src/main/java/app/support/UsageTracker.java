package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;
import java.util.UUID;

/**
 * Usage facts kept on the device: identity, first use, terms, trackers created, per-key counters
 * for messages and dialogs, and the rate-me schedule.
 */
public class UsageTracker {
	private static final long DAY = 24L * 60 * 60 * 1000;
	public static final int CURRENT_VERSION = 171;
	public static UsageTracker instance;
	public final SharedPreferences prefs;

	public UsageTracker(Context context) {
		this.prefs = context.getApplicationContext().getSharedPreferences("usage", Context.MODE_PRIVATE);
	}

	public static synchronized UsageTracker getInstance(Context context) {
		if (instance == null) {
			instance = new UsageTracker(context);
		}
		return instance;
	}

	/**
	 * Returns true on the very first run, which stores the first-use time and version.
	 */
	public synchronized boolean recordFirstRunIfNeeded() {
		if (prefs.contains("first_used")) {
			return false;
		}
		prefs.edit().putLong("first_used", System.currentTimeMillis())
				.putInt("first_version", CURRENT_VERSION).apply();
		return true;
	}

	public long getFirstUsedTime() {
		return prefs.getLong("first_used", System.currentTimeMillis());
	}

	public int getStoredVersion() {
		return prefs.getInt("first_version", CURRENT_VERSION);
	}

	public boolean isVersionAtMost139() {
		return getStoredVersion() <= 139;
	}

	public boolean isVersionAtMost155() {
		return getStoredVersion() <= 155;
	}

	public boolean isVersionBefore156() {
		return getStoredVersion() < 156;
	}

	public synchronized long getUid() {
		long uid = prefs.getLong("uid", 0);
		if (uid == 0) {
			uid = new Random().nextLong() & Long.MAX_VALUE;
			prefs.edit().putLong("uid", uid).apply();
		}
		return uid;
	}

	public synchronized String getGuid() {
		String guid = prefs.getString("guid", null);
		if (guid == null) {
			guid = UUID.randomUUID().toString();
			prefs.edit().putString("guid", guid).apply();
		}
		return guid;
	}

	/**
	 * Forgets the identity and the terms consent; new ids are made on next use.
	 */
	public synchronized void clearIdentity() {
		prefs.edit().remove("uid").remove("guid").remove("terms_signed").apply();
	}

	public long getTermsSignedTime() {
		return prefs.getLong("terms_signed", 0);
	}

	public boolean needsTermsAcceptance() {
		return getTermsSignedTime() <= 0;
	}

	public void markTermsSigned() {
		prefs.edit().putLong("terms_signed", System.currentTimeMillis()).apply();
	}

	public int getTrackersCreated() {
		return prefs.getInt("trackers_created", 0);
	}

	/**
	 * Days on which at least one tracker was created.
	 */
	public int getTrackersDaysCreated() {
		return prefs.getInt("trackers_days", 0);
	}

	public synchronized void recordTrackerCreated() {
		long today = System.currentTimeMillis() / DAY;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("trackers_created", getTrackersCreated() + 1);
		if (prefs.getLong("trackers_last_day", -1) != today) {
			editor.putLong("trackers_last_day", today);
			editor.putInt("trackers_days", getTrackersDaysCreated() + 1);
		}
		editor.apply();
	}

	public boolean isLongTermUser() {
		return System.currentTimeMillis() - getFirstUsedTime() > 30 * DAY;
	}

	/**
	 * Enough use that introductions are no longer shown.
	 */
	public boolean hasEnoughUsage() {
		return getTrackersCreated() >= 3 || getTrackersDaysCreated() >= 2;
	}

	/**
	 * A counter per key starts at max; amount is taken from it (0 only asks). Returns whether
	 * anything is left, so a message or dialog under that key may show again.
	 */
	public synchronized boolean decrementKeyCount(String key, int max, int amount) {
		int left = prefs.getInt("cnt_" + key, max);
		if (amount != 0) {
			left -= amount;
			prefs.edit().putInt("cnt_" + key, left).apply();
		}
		return left > 0;
	}

	public boolean isContextMenuEnabled() {
		return prefs.getBoolean("ctx_menu", false);
	}

	public void setContextMenuEnabled(boolean enabled) {
		prefs.edit().putBoolean("ctx_menu", enabled).apply();
	}

	public boolean isRatingEligible() {
		return getTrackersCreated() > 0 && System.currentTimeMillis() - getFirstUsedTime() > 7 * DAY;
	}

	public boolean shouldShowRateMe() {
		return isRatingEligible() && System.currentTimeMillis() >= prefs.getLong("rate_next", 0);
	}

	public void markRateMeRequested() {
		postponeRateMe(30 * DAY);
	}

	public void postponeRateMeLong() {
		postponeRateMe(180 * DAY);
	}

	public void postponeRateMeShort() {
		postponeRateMe(14 * DAY);
	}

	public final void postponeRateMe(long delay) {
		prefs.edit().putLong("rate_next", System.currentTimeMillis() + delay).apply();
	}

	public void resetWebViewCount() {
		prefs.edit().putInt("wv_fails", 0).apply();
	}

	public synchronized void incrementWebViewCount() {
		prefs.edit().putInt("wv_fails", prefs.getInt("wv_fails", 0) + 1).apply();
	}
}
