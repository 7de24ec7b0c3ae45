/*
 * Holds the app's settings in one shared instance and gives typed getters and setters for
 * scheduling, notifications, language, theme, service mode, webhooks and daily check statistics.
 * getInstance builds the instance once. initPrefs then tries to wrap the default SharedPreferences
 * in SecurePreferences, uses the plain ones if that throws, and puts a CachingPreferences layer
 * over whichever it got. Many options are gated: isAdvancedEnabled needs isProUnlocked, which
 * comes from the SettingsSync helper, plus a stored flag. Several getters also accept a feature
 * bit from the lazily built CertificateOptions. recordCheck rolls the daily counters by comparing
 * the stored last check time with the start of today.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.weltevo.R;
import me.weltevo.jobs.Job;
import me.weltevo.scheduler.TimePeriod;

import app.util.AppConfig;
import app.util.Clock;
import app.util.Logger2;
import app.util.TextUtils2;
import app.webhook.WebhookConfig;
import app.encryptedprefs.AesTransform;
import app.encryptedprefs.CachingPreferences;
import app.encryptedprefs.SecurePreferences;
import app.features.CertificateOptions;
import trigger.TriggerState;

public class AppSettings {
	/**
	 * The singleton, published through a volatile write so that the unsynchronized fast path in
	 * getInstance sees a fully initialized object.
	 */
	public static volatile AppSettings instance;
	/**
	 * Application context set by initPrefs. It is used for resources, the package name and as the
	 * guard against initializing twice.
	 */
	public Context context;
	// Key for the encrypted preferences; byte 2 is patched before use.
	public static byte[] keyBytes = {
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};
	/**
	 * Every settings read and write goes through this wrapper. It stays null until initPrefs has
	 * run.
	 */
	public CachingPreferences prefs;
	public SettingsSync helper;
	/**
	 * Static flag raised by applyLanguage. While it is true, updateSystemLanguage skips its
	 * detection and returns false.
	 */
	public static boolean localeApplying;
	/**
	 * Created on first use by getFeatureManager and then reused.
	 */
	public CertificateOptions featureManager;
	
	/**
	 * Uses double-checked locking. The volatile field is read once without a lock, and only a
	 * thread that finds it null takes the class lock and checks again. initPrefs runs before the
	 * instance is published, so no caller can get an instance whose prefs are still null.
	 */
	public static AppSettings getInstance(Context context) {
		AppSettings current = instance;
		if (current != null) {
			return current;
		}
		synchronized(AppSettings.class) {
			if (instance == null) {
				AppSettings settings = new AppSettings();
				settings.initPrefs(context);
				instance = settings;
			}
		}
		return instance;
	}
	
	public final void initPrefs(Context context) {
		// Keeps the application context instead of an Activity, so a long-lived singleton never
		// holds a short-lived component. A second call with the same application context returns
		// at once and keeps the existing prefs.
		context = context.getApplicationContext();
		if (this.context == context) {
			return;
		}
		this.context = context;
		
		SharedPreferences plainPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences targetPrefs = null;
		// The do/while(false) runs exactly once. Any exception from building or migrating the
		// secure preferences is logged and leaves targetPrefs null.
		do {
			try {
				keyBytes[2] = 0x64;
				AesTransform transform = new AesTransform(
						keyBytes);
				SecurePreferences securePrefs = new SecurePreferences(plainPrefs,
						transform);
				securePrefs.setPlaintextAllowed(true);
				securePrefs.migrateIfNeeded();
				
				targetPrefs = securePrefs;
			} catch(Exception ex) {
				Logger2.logError(201806242122L, "sec-pref", ex);
			}
		} while(false);
		// Fallback: if the secure wrapper could not be created, the unencrypted default
		// preferences are used as they are.
		if (targetPrefs == null) {
			targetPrefs = plainPrefs;
		}
		this.prefs = new CachingPreferences(targetPrefs);
		// The helper is built on the same caching prefs, so both objects see the same values.
		this.helper = new SettingsSync(this.prefs, context);
	}
	
	public CachingPreferences getPrefs() {
		return this.prefs;
	}

	public int getFormatVersion() {
		return 2;
	}
	
	/**
	 * Only one URL is stored, so the set is empty or holds exactly one element.
	 */
	public Set<String> getLastUrlEntered() {
		String url = prefs.getString("last_url_entered", null);
		if (url == null) {
			return Collections.emptySet();
		}
		Set<String> urls = Collections.singleton(url);
		return urls;
	}

	public boolean isSameHostConcurrent() {
		return prefs.getBoolean("simultaneous_checks_same_host", false) &&
				isConcurrencyAllowed();
	}

	/**
	 * Concurrency is allowed in advanced mode or with the CONCURRENCY feature bit.
	 * isSameHostConcurrent, isMobileConcurrent and getSimultaneousChecks all depend on it.
	 */
	public final boolean isConcurrencyAllowed() {
		return isAdvancedEnabled() || hasFeature(CertificateOptions.Feature.CONCURRENCY);
	}
	public boolean isMobileConcurrent() {
		return prefs.getBoolean("simultaneous_checks_mobile", false) &&
				isConcurrencyAllowed(); 
	}

	public int getWifiFrequency() {
		// Stored as a string and parsed on each call, so a non-numeric stored value makes
		// Integer.parseInt throw.
		return Integer.parseInt(prefs.getString("default_wifi_frequency", "10800"));
	}
	
	public int getMobileFrequency() {
		return Integer.parseInt(prefs.getString("default_mobile_frequency", "21600"));
	}

	public void resetDaysWithoutRc() {
		prefs.edit().putInt("days_no_rc", 0).apply();
	}

	/**
	 * Stores the installed version code under a key derived from the given app version string (see
	 * setSavedVersion).
	 */
	public void saveKnownVersion(String appVersion) {
		setSavedVersion(appVersion, getVersionCode());
	}
	
	public String getLanguage2() {
		return prefs.getString("pref_language", null);
	}

	public String getSystemLanguage() {
		return prefs.getString("pref_system_language", null);
	}

	/**
	 * Accepts only values from 1 to 5 and only when concurrency is allowed. For example, a stored
	 * "8" or "abc" both give 1, and the parse error is logged.
	 */
	public int getSimultaneousChecks() {
		if (isConcurrencyAllowed()) {
			try {
				int concurrency = Integer.parseInt(prefs.getString("simultaneous_checks", "1"));
				if (concurrency > 0 && concurrency <= 5) {
					return concurrency;
				}
			} catch(NumberFormatException ex) {
				Logger2.logError(286902359L, "simultaneous_checks", ex);
			}
		}
		return 1;
	}

	public TriggerState getTriggerState() {
		TriggerState state = new TriggerState();
		// -1 marks "never saved", so the TriggerState keeps its own default flags in that case.
		// The minimum change is set even when it is -1.
		int flags = this.prefs.getInt("last_trigger_flags", -1);
		if (flags != -1) {
			state.setFlags(flags);
		}
		float change = this.prefs.getFloat("last_trigger_min_change", -1);
		state.setMinimumChange(change);
		return state;
	}
	
	public SettingsSync getHelper() {
		return helper;
	}

	public boolean isPersistentNotification() {
		// From Android O (API 26) this always reports true, whatever the stored preference says.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return true;
		}
		return prefs.getBoolean("pref_persistent_notification", false);
	}

	public void enablePersistentNotification() {
		setPersistentNotification(true);
	}

	public TimePeriod getQuietTime() {
		// Quiet time counts as enabled only in advanced mode. The default start (1380) is larger
		// than the default end (8 * 60), so the default window wraps past midnight.
		boolean enabled = isAdvancedEnabled() &&
				prefs.getBoolean("pref_quite_time_enabled", false);
		int start = this.prefs.getInt("pref_quite_time_start", 1380);
		int end = this.prefs.getInt("pref_quite_time_end", 8 * 60);
		TimePeriod period = new TimePeriod(start, end, 0);
		period.setTimeEnabled(enabled);
		return period;
	}

	/**
	 * Without advanced mode the hide flag is ignored and disabled items are shown. setShowDisabled
	 * stores the inverse of its argument.
	 */
	public boolean isShowDisabled() {
		return !this.prefs.getBoolean("pref_misc_hide_disabled", false) || !isAdvancedEnabled();
	}

	/**
	 * Preview needs advanced mode or the NOTIFICATION_PREVIEW feature. If either applies, the
	 * stored flag decides, and it defaults to true.
	 */
	public boolean isNotificationPreview() {
		return (isAdvancedEnabled() || hasFeature(
				CertificateOptions.Feature.NOTIFICATION_PREVIEW)) &&
				this.prefs.getBoolean("pref_notification_preview", true);
	}

	public boolean isServiceEnabled() {
		return getServiceMode() != 0;
	}

	public boolean isShortcutAllowed() {
		return isProUnlocked() || isExperimentalFeature() ||
				hasFeature(CertificateOptions.Feature.CREATE_SHORTCUT);
	}

	/**
	 * Returns null for the default theme, both when advanced mode is off and when "default" is
	 * stored. A stored "daynight" becomes "night" while the quiet-time period is active and is
	 * otherwise returned as "daynight".
	 */
	public String getThemeMode() {
		if (!isAdvancedEnabled()) {
			return null;
		}
		String mode = prefs.getString("pref_theme", null);
		if ("default".equals(mode)) {
			return null;
		}
		if ("daynight".equals(mode)) {
			TimePeriod period = getQuietTime();
			if (period.isActive()) {
				return "night";
			}
		}
		return mode;
	}

	public boolean isNightThemeEnabled() {
		return prefs.getBoolean("pref_theme_night_enabled", true);
	}
	
	public boolean isNightTheme() {
		return "night".equals(getThemeMode());
	}

	/**
	 * Raises localeApplying first so that updateSystemLanguage does not treat this change as a
	 * system change. If the requested language matches the current default, the current locale is
	 * kept with its region. For example, with default en_GB and lang "en", en_GB stays in effect.
	 */
	public void applyLanguage(Context context, String lang) {
		localeApplying = true;
		Locale loc = TextUtils2.toLocale(lang);
		Locale current = Locale.getDefault();
		if (TextUtils2.equalsNullSafe(current.getLanguage(), loc.getLanguage())) {
			loc = current;
		}
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// Sets both the field and setLocale, then the JVM default, and finally pushes the
		// configuration into the resources.
		conf.locale = loc;
		conf.setLocale(loc);
		Locale.setDefault(loc);
		res.updateConfiguration(conf, dm);
	}

	public boolean isNewMessageNotifications() {
		return this.prefs.getBoolean("notifications_new_message", true);
	}

	public boolean isNewMessageVibrate() {
		return this.prefs.getBoolean("notifications_new_message_vibrate", true);
	}

	/**
	 * Falls back to the system default notification sound when no app-wide ringtone is stored.
	 */
	public Uri getDefaultRingtone() {
		Uri ringtone = getNotificationRingtone();
		if (ringtone == null) {
			ringtone = Settings.System.DEFAULT_NOTIFICATION_URI;
		}
		return ringtone;
	}
	
	/**
	 * Resolution order is the per-job tone, then the app-wide ringtone, then the system default.
	 */
	public Uri getAlertToneOrDefault(Job job) {
		Uri ringtone = getAlertTone(job);
		if (ringtone == null) {
			ringtone = getDefaultRingtone();
		}
		return ringtone;
	}

	public final Uri getNotificationRingtone() {
		String RingtoneString = this.prefs.getString("notifications_new_message_ringtone", null);
		if (RingtoneString == null) {
			return null;
		}
		Uri ringtone = Uri.parse(RingtoneString);
		return ringtone;
	}
	
	public Uri getAlertTone(Job job) {
		// Each job has its own key: the prefix followed by job.getId().
		String RingtoneString = this.prefs.getString("pref_alert_tone_" + job.getId(), null);
		if (RingtoneString == null) {
			return null;
		}
		Uri ringtone = Uri.parse(RingtoneString);
		return ringtone;
	}
	
	public void setAlertTone(Job job, String uri) {
		prefs.edit().putString("pref_alert_tone_" + job.getId(), uri).apply();
	}

	// All alert tones configured for individual jobs.
	public Set<String> getAlertTones() {
		Set<String> tones = new HashSet<>();
		// Scans every stored entry, so its cost grows with the total number of preferences.
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (entry.getKey().startsWith("pref_alert_tone_") && entry.getValue() != null) {
				tones.add(entry.getValue().toString());
			}
		}
		return tones;
	}

	/**
	 * Returns true when the user should still be asked to pick a language. For example, on a first
	 * run with system language "de" in the supported list, no previous system language and no
	 * saved language, "de" is saved as the language. It still returns true, because `language` was
	 * read before setLanguage ran.
	 */
	public boolean updateSystemLanguage() {
		do {
			// While applyLanguage has raised the flag, detection is skipped and the method returns
			// false.
			if (localeApplying) {
				break;
			}
			Locale currentLocale = context.getResources().getConfiguration().locale;
			if (currentLocale == null) {
				currentLocale = Locale.getDefault();
			}
			String currentLanguage = currentLocale.getLanguage();
			String previousSystemLanguage = getSystemLanguage();
			String language = getLanguage2();
			System.out.println(currentLanguage + ", " +
					previousSystemLanguage + ", " + language);
			// When the system language has not changed since the last call, the result is just
			// whether no language has been saved.
			boolean needLanguage = language == null;
			boolean falback = false;
			if (previousSystemLanguage == null || !previousSystemLanguage.equals(currentLanguage)) {
				// First run only: use the current language if it is in
				// R.array.pref_language_values. Otherwise, on API 24 and later, use the first
				// supported entry of the system locale list.
				if (previousSystemLanguage == null) {
					String[] supportedList = context.getResources().getStringArray(R.array.pref_language_values);
					boolean useCurrent = TextUtils2.indexOfArrayElement(supportedList, currentLanguage) >= 0;
					boolean supported = false;
					if (useCurrent) {
						setLanguage(currentLanguage);
						supported = true;
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							LocaleList locs = LocaleList.getDefault();
							for (int i = 0; i < locs.size(); i++) {
								Locale loc = locs.get(i);
								String lang = loc.getLanguage();
								if (TextUtils2.indexOfArrayElement(supportedList, lang) >= 0) {
									supported = true;
									setLanguage(lang);
									break;
								}
							}
						}
					}
					// No supported language was found. Fallback suppresses the prompt.
					if (!supported) {
						falback = true;
					}
				}
				// Records the language just seen, so the next call only reacts when the system
				// language changes again.
				prefs.edit().putString("pref_system_language", currentLanguage).apply();
				needLanguage = !falback && (language == null || !language.equals(currentLanguage));
			}
			return needLanguage;
		} while(false);
		return false;
	}
	
	public void applySavedLanguage(Context context) {
		String lang = getLanguage2();
		if (lang != null) {
			applyLanguage(context, lang);
		}
	}
	
	public void setLanguage(String lang) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_language", lang);
		editor.apply();
	}

	/**
	 * The stored value is a color resource name and is resolved with getIdentifier. An identifier
	 * of 0 means no such color exists, and null is returned.
	 */
	public Integer getLedColor() {
		String colorStr = prefs.getString("pref_led_color", null);
		if (colorStr == null) {
			return null;
		}
		Resources resources = this.context.getResources();
		int resourceId = resources.getIdentifier(colorStr, "color", this.context.getPackageName());
		if (resourceId == 0) {
			return null;
		}
		return resources.getColor(resourceId);
	}

	public boolean isLedEnabled() {
		return this.prefs.getBoolean("pref_led_enabled", true);
	}

	public boolean isDefaultMode() {
		return false;
	}
	
	public void setLogScheduler(boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("log_scheduler", value);
		editor.apply();
	}

	public boolean isSchedulerLogging() {
		return prefs.getBoolean("log_scheduler", false);
	}
	
	/**
	 * Each app version string gets its own "lkv_" key. getSavedVersion returns -1 for a version
	 * that was never saved.
	 */
	public void setSavedVersion(String appVersion, int schemeVersion) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("lkv_" + appVersion, schemeVersion);
		editor.apply();
	}

	public int getSavedVersion(String appVersion) {
		return prefs.getInt("lkv_" + appVersion, -1);
	}

	/**
	 * Returns -1 when the package manager cannot find this package. The error is logged.
	 */
	public int getVersionCode() {
		int versionCode = -1;
        do {
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionCode = pInfo.versionCode;
			} catch(PackageManager.NameNotFoundException ex) {
				Logger2.logError(2532984L, "versionCode", ex);
			}
		} while(false);
        return versionCode;
	}
	
	public boolean isBackgroundAllowed() {
		return true;
	}
	
	/**
	 * Pro status is delegated entirely to the SettingsSync helper.
	 */
	public boolean isProUnlocked() {
		return helper.shouldOptimizeGpu();
	}
	
	/**
	 * The helper is paused only while the status is read, and the finally block always resumes it,
	 * even if the check throws. When pro or advanced mode applies, the high-frequency flag is
	 * saved and true is returned.
	 */
	public boolean applyProLimits() {
		boolean proUnlocked = false;
		boolean locked = false;
		try {
			helper.setPaused(true);
			proUnlocked = isProUnlocked();
			if (proUnlocked || isAdvancedEnabled()) {
				locked = true;
			}
		} finally {
			helper.setPaused(false);
		} 
		if (locked) {
			allowHighFrequency();
			return true;
		}
		return false;
	}
	
	public boolean isOfflineMode() {
		return false;
	}
	
	/**
	 * Advanced mode needs both pro status and the stored switch, so turning the switch on has no
	 * effect without pro.
	 */
	public boolean isAdvancedEnabled() {
		return isProUnlocked() && prefs.getBoolean("pref_advanced_enabled", false);
	}

	public boolean isMasterPasswordEnabled() {
		return prefs.getBoolean("pref_masterpassword_enabled", false);
	}
	
	/**
	 * The webhook is available only in advanced mode or with the WEBHOOK feature bit, and then
	 * only if the remote config flag "f_webhook" is true.
	 */
	public boolean isWebhookAvailable() {
		if (!isAdvancedEnabled() && !hasFeature(CertificateOptions.Feature.WEBHOOK)) {
			return false;
		}
		return AppConfig.getBooleanOrDefault("f_webhook", false);
	}
	
	public boolean isWebhooksEnabled() {
		return isWebhookAvailable() && prefs.getBoolean("pref_webhooks_enabled", false);
	}

	public void setNewMessageNotifications(boolean newMessageNotifications) {
		prefs.edit().putBoolean("notifications_new_message", newMessageNotifications).apply();
	}

	public void setPersistentNotification(boolean persistentNotification) {
		prefs.edit().putBoolean("pref_persistent_notification", persistentNotification).apply();
	}

	public void setShowNextCheckTime(boolean showNextCheckTime) {
		prefs.saveBoolean("pref_list_show_next_check_time", showNextCheckTime);
	}
	
	public boolean isShowNextCheckTimeEnabled() {
		return this.prefs.getBoolean("pref_list_show_next_check_time", false) &&
				isAdvancedEnabled();
	}

	/**
	 * Reads the JSON stored by setWebhookConfig.
	 */
	public WebhookConfig getWebhookConfig() {
		return WebhookConfig.fromJson(prefs.getString("pref_webhooks_config", ""));
	}

	/**
	 * Saving a config also turns webhooks on, in the same editor commit.
	 */
	public void setWebhookConfig(WebhookConfig webhookConfig) {
		prefs.edit().putBoolean("pref_webhooks_enabled", true).putString("pref_webhooks_config",
				webhookConfig.toJson()).apply();
	}
	
	private static final String KEY_ALLOW_FREQ = "allow_high_frequency";
	public void allowHighFrequency() {
		prefs.saveBoolean(KEY_ALLOW_FREQ, true);
	}
	
	public void setShowDisabled(boolean showDisabled) {
		prefs.saveBoolean("pref_misc_hide_disabled", !showDisabled);
	}

	public boolean isExperimentalFeature() {
		return AppConfig.getBooleanOrDefault("xp_impossible", AppLinks.DEBUG);
	}
	/**
	 * Built on first call from the stored "ft" value. Only the low 32 bits survive the int cast.
	 * Flags from the "uf" config are applied later through AppConfig.post, not before this method
	 * returns.
	 */
	public CertificateOptions getFeatureManager() {
		if (featureManager != null) {
			return featureManager;
		}
		long features = this.prefs.getLong("ft", 0);
		featureManager = new CertificateOptions();
		featureManager.setFlags((int)features);
		AppConfig.post(() -> onFeaturesChanged());
		return featureManager;
	}
	private void onFeaturesChanged() {
		featureManager.applyFlags(AppConfig.getLong("uf"));
	}
	
	public boolean hasFeature(CertificateOptions.Feature feature) {
		return getFeatureManager().isEnabled(feature);
	}

	/**
	 * The previous mode is saved only when it is nonzero, so disabling twice keeps the mode from
	 * before the first call. The reason string is stored next to it.
	 */
	public void disableService(String reason) {
		int serviceMode = getServiceMode();
		SharedPreferences.Editor editor = prefs.edit();
		if (serviceMode != 0) {
			editor.putInt("pref_service_prev", serviceMode);	
		}
		editor.putString("pref_service", "0");
		editor.putString("pref_service_off", reason);
		editor.apply();
	}
	
	/**
	 * Clears the stored reason. It restores the saved mode only when none of the low three bits
	 * are set. For example, mode 6 disabled gives "0", and enabling restores "6". With nothing
	 * saved, it restores 3.
	 */
	public void enableService() {
		int serviceMode = getServiceMode();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_service_off", null);
		if ((serviceMode & 0x7) == 0) {
			editor.putString("pref_service", String.valueOf(
					prefs.getInt("pref_service_prev", 3)));
		}
		editor.apply();
	}
	
	/**
	 * The mode is a string preference parsed to an int bit set, with default 3. A non-numeric
	 * value makes parseInt throw.
	 */
	public final int getServiceMode() {
		return Integer.parseInt(prefs.getString("pref_service", "3"));
	}
	
	public boolean isServiceBit4Set() {
		int serviceMode = getServiceMode();
		return (serviceMode & 0x4) != 0;
	}
	
	public boolean isServiceBit2Set() {
		int serviceMode = getServiceMode();
		return (serviceMode & 0x2) != 0;
	}
	
	public boolean isServiceBit1Set() {
		int serviceMode = getServiceMode();
		return (serviceMode & 0x1) != 0;
	}

	public void setWifiFrequency(int frequency) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("default_wifi_frequency", String.valueOf(frequency));
		editor.apply();
	}

	public void setMobileFrequency(int frequency) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("default_mobile_frequency", String.valueOf(frequency));
		editor.apply();
	}

	public void setAdvancedEnabled(boolean enabled) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_advanced_enabled", enabled);
		editor.apply();
	}
	
	/**
	 * Writes the system default notification URI only when no ringtone has been stored yet. An
	 * existing choice is never overwritten.
	 */
	public void ensureDefaultRingtone() {
		String Ringtone = this.prefs.getString("notifications_new_message_ringtone", null);
		if (Ringtone == null) {
			Uri defaultRingtone = Settings.System.DEFAULT_NOTIFICATION_URI;
			this.prefs.edit().putString("notifications_new_message_ringtone",
					defaultRingtone.toString()).
				apply();			
		}
	}

	public int getDaysWithoutRc() {
		return prefs.getInt("days_no_rc", 0);
	}
	
	/**
	 * Writes into the caller's editor, so the increment is committed together with the caller's
	 * other changes. A negative counter is left as it is. From 7 days on, the count is logged for
	 * each roll while "remote_loaded" is false. resetDaysWithoutRc sets it back to 0.
	 */
	public final void rollDailyStats(SharedPreferences.Editor editor) {
		int daysWithoutRc = getDaysWithoutRc();
		if (daysWithoutRc >= 0) {
			editor.putInt("days_no_rc", daysWithoutRc + 1);
			if (daysWithoutRc >= 7) {
				if (!AppConfig.getBoolean("remote_loaded")) {
					AnalyticsLogger.logIntValue("rc-offline", daysWithoutRc);
				}
			}
		} 
	}
	
	public long getVersionsPurgedTime() {
		return this.prefs.getLong("time_versions_purged", -1);
	}
	
	public void setVersionsPurgedTime(long time) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("time_versions_purged", time);
		editor.apply();
	}

	/**
	 * Yesterday's values are returned only if a check was recorded since the start of yesterday.
	 * Otherwise the result is -1. The same rule applies to the changes and errors getters below.
	 */
	public int getYesterdayChecks() {
		int result = -1;
		do {
			if (!hasCheckedRecently()) {
				break;
			}
			result = prefs.getInt("yesterday_checks", result);
		} while(false);
		return result;
	}

	public int getYesterdayChanges() {
		int result = -1;
		do {
			if (!hasCheckedRecently()) {
				break;
			}
			result = prefs.getInt("yesterday_changes", result);
		} while(false);
		return result;
	}

	public int getYesterdayErrors() {
		int result = -1;
		do {
			if (!hasCheckedRecently()) {
				break;
			}
			result = prefs.getInt("yesterday_errors", result);	
		} while(false);
		return result;
	}

	public int getHistoryRetentionDays() {
		// The key is spelled "rentention", and it must stay that way to match the stored data. The
		// default is 14.
		String value = prefs.getString("pref_history_rentention", "14");
		return Integer.parseInt(value);
	}

	public void setLastUrlEntered(String url) {
		prefs.edit().putString("last_url_entered", url).apply();
	}
	
	public void saveTriggerState(TriggerState state) {
		SharedPreferences.Editor editor = prefs.edit();
		int triggerFlags = state.getFlags();
		editor.putInt("last_trigger_flags", triggerFlags);
		float minChange = (float) state.getMinimumChange();
		editor.putFloat("last_trigger_min_change", minChange);
		editor.apply();
	}
	
	// Adds to today's counters; returns true when a full set of yesterday's stats was just stored.
	public boolean recordCheck(int checks, int changes, int errors) {
		boolean ready;
		// Locks on a string literal. Literals are interned, so every recordCheck call in the
		// process shares this one lock, and the read, modify and apply sequence does not
		// interleave.
		synchronized("today_checks") {
			long lastCheckTime = prefs.getLong("last_check_time", 0);
			long now = Clock.getStartOfToday().getTime();
			
			int todayChecks = this.prefs.getInt("today_checks", 0);
			// -2 means "not tracked yet". A same-day call does not add to the changes or errors
			// counters while they are absent; they start only when a new day writes real values.
			int todayChanges = this.prefs.getInt("today_changes", -2);
			int todayErrors = this.prefs.getInt("today_errors", -2);
			
			SharedPreferences.Editor editor = this.prefs.edit();
			// last_check_time is a real timestamp, and `now` is midnight today, so "same day"
			// means the last check happened at or after today's start.
			boolean sameDay = lastCheckTime >= now;
			if (sameDay) {
				ready = false;
				editor.putInt("today_checks", todayChecks + checks);
				if (todayChanges != -2) {
					editor.putInt("today_changes", todayChanges + changes);
				}
				if (todayErrors != -2) {
					editor.putInt("today_errors", todayErrors + errors);
				}
			} else {
				// The last check was yesterday. If yesterday_checks has never been written, it is
				// marked -1 instead of reporting a partial day, and ready stays false. Otherwise
				// today's totals become yesterday's, and ready is true.
				boolean oneDay = lastCheckTime >= now - DateUtils.DAY_IN_MILLIS;
				if (oneDay) {
					if (this.prefs.getInt("yesterday_checks", -2) == -2) {
						ready = false;
						editor.putInt("yesterday_checks", -1);
					} else {
						ready = true;
						editor.putInt("yesterday_checks", todayChecks);	
					}
					editor.putInt("yesterday_changes", todayChanges);
					editor.putInt("yesterday_errors", todayErrors);
					editor.putInt("today_checks", checks);
					editor.putInt("today_changes", changes);
					editor.putInt("today_errors", errors);
				} else {
					// Either the last check was more than a day ago or there has never been a
					// check (time 0). Today restarts from the arguments. yesterday_checks is
					// marked -1 only when an earlier check exists.
					ready = false;
					editor.putInt("today_checks", checks);
					editor.putInt("today_changes", changes);
					editor.putInt("today_errors", errors);
					if (lastCheckTime > 0) {
						editor.putInt("yesterday_checks", -1);
					}
				}
			}
			// The first call of each calendar day also advances the days-without-remote-config
			// counter, inside the same commit.
			if (lastCheckTime < now) {
				rollDailyStats(editor);
			}
			// Stores the actual time, not midnight, so later comparisons with the start of today
			// still work.
			editor.putLong("last_check_time", System.currentTimeMillis());
			editor.apply();
		}
		return ready;
	}
	
	/**
	 * True when the last check was at or after midnight yesterday. For example, a check at 23:00
	 * two days ago gives false. A stored 0 always gives false.
	 */
	public final boolean hasCheckedRecently() {
		boolean checkedRecently;
		long lastCheckTime = this.prefs.getLong("last_check_time", 0);
		if (lastCheckTime == 0) {
			checkedRecently = false;
		} else {
			long now = Clock.getStartOfToday().getTime();
			checkedRecently = lastCheckTime >= now - DateUtils.DAY_IN_MILLIS;
		}
		return checkedRecently;
	}
	
	public void clearData() {
		disableService("Delete Data");
	}

	/**
	 * A missing key defaults to 0xab, so a preference set with no version stored needs no
	 * migration and returns null. For older stored versions, the stored version becomes 0xab, and
	 * the old value is returned so the caller can run its own steps.
	 */
	public Integer migrateSettings() {
		int lastAppVersion = this.prefs.getInt("last_app_version", 0x000000ab);
		if (lastAppVersion < 0x000000ab) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("last_app_version", 0x000000ab);
			if (lastAppVersion < 0x00000093) {
				// Below 0x93, "simultaneous_checks_wifi_only" is converted into its inverse
				// "simultaneous_checks_mobile" and the old key is removed. This happens only if
				// the old key exists.
				if (prefs.contains("simultaneous_checks_wifi_only")) {
					editor.putBoolean("simultaneous_checks_mobile",
							!this.prefs.getBoolean("simultaneous_checks_wifi_only", true));
					editor.remove("simultaneous_checks_wifi_only");
				}
			}
			editor.apply();
			return lastAppVersion;
		} 
		return null;
	}

	public boolean isNotificationGrouped() {
		// Grouping needs advanced mode as well as the stored flag.
		return isAdvancedEnabled() && prefs.getBoolean("pref_notification_group", false);
	}
	
}
