/*
 * Edits one tracker job through a preference screen whose values live in the app-wide shared
 * preferences under "tracker_*" keys. saveJobToPrefs, called from launchSettings, first copies the
 * job into those keys. onCreate then builds the screen, adjusting frequency list entries,
 * summaries and listeners. applyPrefsToJob later copies the keys back onto a Job and reports
 * whether anything differed. Time and weekday limits are picked through chained dialogs that write
 * straight to the shared preferences, and on Android O and later the silent-alarm checkbox and
 * ringtone preference follow the notification channel's Do Not Disturb bypass setting.
 */
package me.weltevo.activity;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.RingtonePreference;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.features.CertificateOptions;

import trigger.TriggerState;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import app.support.AppLinks;
import app.support.AppSettings;
import app.support.NotificationChannels;
import app.support.Notifier;
import app.support.UsageTracker;

import app.net.RateLimiter;

import app.util.AppConfig;
import app.util.StringUtils;
import app.util.TextUtils2;

import app.html.ConnectionSpeed;

import app.ui.ToolbarActivity;
import me.weltevo.android.DelegatedPreferenceActivity;

import me.weltevo.R;
import me.weltevo.android.PendingHighlight;
import me.weltevo.android.WeekdaysDialog;
import me.weltevo.android.FrequencyDialog;
import me.weltevo.android.prefs.OreoRingtonePreference;
import me.weltevo.jobs.AppState;
import me.weltevo.jobs.Job;
import me.weltevo.scheduler.TimePeriod;

public class TrackerSettingsActivity extends DelegatedPreferenceActivity {
	
	/**
	 * Set to true by the ringtone preference listener and reset to false in setupSilentAlarm;
	 * applyPrefsToJob writes the alert tone back only while it is true. Because it is static,
	 * every instance and the static helpers share it.
	 */
	public static boolean ringtoneChanged;
	/**
	 * Shared listener that mirrors a preference's new value into its summary; bindSummaryListener
	 * either installs it directly or chains it after an existing listener.
	 */
	public static SummaryListener summaryListener = new SummaryListener();
	/**
	 * Read once in onCreate from AppSettings; decides whether the custom frequency entries, the
	 * advanced preference XML, triggers and silent-alarm handling are set up.
	 */
	public boolean hasAdvancedOptions;
	/**
	 * The AppSettings preferences object, assigned in onCreate after the base XML is inflated, so
	 * instance methods that read it must run after that point.
	 */
	public SharedPreferences prefs;
	/**
	 * Built lazily from the serialized "job" extra in setupTriggers and replaced when the trigger
	 * screen returns RESULT_OK for request code 41.
	 */
	public TriggerState triggers;
	/**
	 * Comes from the "job-id" extra, -1 when the extra is missing; shown in the id preference,
	 * passed to child screens and put into the result by returnJobId.
	 */
	public int jobId;
	public AppSettings manager;
	
	/**
	 * The list preferences hold strings, so frequencies, steps and speed are stored as text. The
	 * enabled and use-cache flags are stored as the inverse of deactivated and ignore-cache, and
	 * applyPrefsToJob inverts them again. apply() writes to disk asynchronously, but the in-memory
	 * values are visible at once to the reads in onCreate.
	 */
	public static void saveJobToPrefs(Job job, Context context) {
		SharedPreferences.Editor edit = loadPrefs(context).edit();

		edit.putString("tracker_name", job.getName());
		edit.putString("tracker_frequency_wifi", String.valueOf(job.getFrequencyWifi()));
		edit.putString("tracker_frequency_mobile", String.valueOf(job.getFrequencyMobile()));
		edit.putBoolean("tracker_enabled", !job.getDeactivated());
		edit.putString("tracker_useragent", job.getUserAgent());
		edit.putString("tracker_acceptlanguage", job.getAcceptLanguage());
		edit.putBoolean("tracker_browser", job.getRealWebBrowser());
		edit.putBoolean("tracker_case_insensitive", job.getCaseInsensitive());
		edit.putBoolean("tracker_ignore_whitespace", job.getIgnoreWhitespace());
		edit.putBoolean("tracker_ignore_numbers", job.getIgnoreOtherNumbers());
		edit.putBoolean("tracker_ignore_lines_order", job.getIgnoreLinesOrder());
		edit.putBoolean("tracker_notification_enabled", job.getNotificationOnChange());
		edit.putBoolean("tracker_notification_onerror", job.getNotificationOnError());
		edit.putBoolean("tracker_notification_unreachable", job.getNotificationOnUnreachable());
		edit.putBoolean("tracker_silenttime_checks", job.getChecksInSilentTime());
		edit.putBoolean("tracker_silenttime_sound", job.getSoundInSilentTime());
		edit.putBoolean("tracker_silenttime_alarm", job.getOverrideSilentMode());
		edit.putBoolean("tracker_notification_endless", job.getEndlessNotification());
		edit.putBoolean("tracker_usecache", !job.getIgnoreCache());
		edit.putBoolean("tracker_unknown_redirects", job.getIgnoreUnknownRedirects());
		// Flag masks map to names as 1 to "last", 2 to "important" and anything else to "all",
		// matching the reverse mapping in applyPrefsToJob.
		edit.putString("tracker_steps", stepsToString(job.getFlags()));
		// Speed is stored by enum ordinal, so a stored value keeps its meaning only while the
		// order of the ConnectionSpeed constants stays the same.
		edit.putString("tracker_speed", String.valueOf(job.getSpeedMode().ordinal()));
		edit.putBoolean("tracker_simple", job.getSimpleTracker());
		edit.putString("tracker_url", job.getAddress());
		TimePeriod time = job.getTimePeriod();
		// The time-limit checkbox is on only when the period both has a schedule and has its time
		// range enabled.
		edit.putBoolean("tracker_time_limited", time.hasSchedule() && time.isTimeEnabled());
		edit.putInt("tracker_time_start", time.getStartTime());
		edit.putInt("tracker_time_end", time.getEndTime());
		edit.putBoolean("tracker_days_limited", time.getWeekDays() != 0);
		edit.putInt("tracker_time_days", time.getWeekDays());
		// The last non-zero weekday mask is kept under a separate key, so pickDays can still
		// preselect those days after the days limit was cleared.
		if (time.getWeekDays() != 0) edit.putInt("tracker_last_time_days", time.getWeekDays());
		
		// A null tone removes the key rather than leaving the previous job's tone in place for
		// this job.
		Uri tone = AppSettings.getInstance(context).getAlertTone(job);
		if (tone == null) edit.remove("tracker_ringtone");
		else edit.putString("tracker_ringtone", tone.toString());

		edit.apply();
	}
	
	/**
	 * Prefills the shared preferences from the job, then starts this screen with the id and the
	 * serialized job as extras. The screen is started only when the context is an Activity and a
	 * request code is given; otherwise only the preferences are written.
	 */
	public static void launchSettings(Context context, Job job, Integer resultCode) {
		System.out.println("launching tracker settings");
		
		// Has to happen before the screen starts, because onCreate reads the name and the widgets
		// read their values from these keys.
		saveJobToPrefs(job, context);
		
		final Intent intent = new Intent(context, TrackerSettingsActivity.class);
		intent.putExtra("job-id", job.getId());
		intent.putExtra("job", job);
		
		if (context instanceof Activity && resultCode != null) {
			((Activity) context).startActivityForResult(intent, resultCode); 
		}
	}

	/**
	 * Every read and write in this class, including the inflated widgets through
	 * getSharedPreferences, goes to this one AppSettings store.
	 */
	public static SharedPreferences loadPrefs(Context context) {
		return AppSettings.getInstance(context).getPrefs();
	}
	
	/**
	 * Appends a custom entry at the end of the list and hands its position to FrequencyDialog. If
	 * the stored value already matches an entry, the custom entry gets the value "-3". Otherwise
	 * it carries the stored value, so the list still contains a match. Example: entries "60" and
	 * "300" with stored "900" gives a custom entry at index 2 with value "900", which then shows
	 * as selected.
	 */
	public static void setupFrequencyPref(Context context, String title, Preference preference) {
		ListPreference pref = (ListPreference) preference;
		String value = pref.getValue();
		CharSequence[] values = pref.getEntryValues();
		boolean contains = pref.findIndexOfValue(value) != -1;
		int posIfAbsent = values.length;
		String freqValueIfAbsent = contains? "-3" : value;
		final String entryTitle = context.getString(R.string.dialog_freq_custom);
		int pos = insertEntry(pref, entryTitle, freqValueIfAbsent, posIfAbsent);
		FrequencyDialog.bindPreference(context, title, preference, pos);
	}
	
	/**
	 * Values that are not present are skipped. Labels and values are removed at the same index, so
	 * the two lists stay aligned.
	 */
	public static void removeEntries(ListPreference pref, String... frequenciesStr) {
		List<CharSequence> names = new LinkedList<CharSequence>(Arrays.asList(pref.getEntries()));
		List<CharSequence> values = new LinkedList<CharSequence>(Arrays.asList(pref.getEntryValues()));
		for (String freqStr : frequenciesStr) {
			int idx = TextUtils2.indexOfElement(values, freqStr);
			if (idx >= 0) {
				names.remove(idx);
				values.remove(idx);
			}
		}
		pref.setEntries(names.toArray(new CharSequence[0]));
		pref.setEntryValues(values.toArray(new CharSequence[0]));
	}
	
	public static void removeShortFrequencies(ListPreference prefWifi, ListPreference prefMobile) {
		removeEntries(prefWifi, "60", "300", "600");
		removeEntries(prefMobile, "60", "300", "600");		
	}
	
	/**
	 * Pro users, and installs where isVersionAtMost139 holds, keep the list unchanged. Everyone
	 * else gets star marks on the short frequencies and a wrapped listener that refuses starred
	 * choices: two entries are starred when isVersionAtMost155 holds or the FREQ_10_MIN feature is
	 * present, and three otherwise. In onCreate this runs after bindSummaryListener, so the star
	 * check wraps the summary listener and is consulted first.
	 */
	public static void setupFrequencyOptions(final Activity activity, ListPreference prefWifi, ListPreference prefMobile) {	
		UsageTracker usage = UsageTracker.getInstance(activity);
		
		if (usage.isVersionAtMost139() || AppSettings.getInstance(activity).isProUnlocked()) {
	    	// nothing to do here
	    } else {
	    	if (usage.isVersionAtMost155() || AppSettings.getInstance(activity).hasFeature(CertificateOptions.Feature.FREQ_10_MIN)) {
	    		// star only the two shortest frequencies
	    		markStarredEntries(prefWifi, "60", "300");		 
	    		markStarredEntries(prefMobile, "60", "300");		 
	    	} else {
	    		// star the three shortest frequencies
	    		markStarredEntries(prefWifi, "60", "300", "600");		 
	    		markStarredEntries(prefMobile, "60", "300", "600");		 
	    	}
	    	wrapStarredChangeListener(activity, prefWifi);
	    	wrapStarredChangeListener(activity, prefMobile);
	    }
	}

	/**
	 * Appends a star to the labels of the given values. wrapStarredChangeListener later looks for
	 * this marker, so any label that contains it is treated as locked.
	 */
	public static void markStarredEntries(ListPreference pref, String... frequenciesStr) {
		CharSequence[] entries = pref.getEntries();
		List<CharSequence> names = new ArrayList<CharSequence>(Arrays.asList(entries));
		for (String freqMS : frequenciesStr) {
			int index = TextUtils2.indexOfArrayElement(pref.getEntryValues(), freqMS);
			names.set(index, names.get(index)+" \u2605");
		}
		pref.setEntries(names.toArray(new CharSequence[0])); 
	}

	/**
	 * The wrapper looks up the label of the chosen value. If the label carries the star, it calls
	 * AppLinks.launchXp with "freq-pref" and returns false, so the value is not stored. For any
	 * other value, including one not in the list, it delegates to the earlier listener or accepts
	 * when there was none.
	 */
	public static void wrapStarredChangeListener(final Activity context, final ListPreference pref) {
		final OnPreferenceChangeListener onFreqPrefChange = pref.getOnPreferenceChangeListener();
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				int index = TextUtils2.indexOfArrayElement(pref.getEntryValues(), value);
				if (index < 0 || !pref.getEntries()[index].toString().contains("\u2605")) {
					return onFreqPrefChange==null ? true : onFreqPrefChange.onPreferenceChange(preference, value);
				} else {
		    		AppLinks.launchXp(context, "freq-pref", false);
					return false;
				}
			}
		});
	}
	
	/**
	 * Example: 2 gives "important", while 0 or 3 both give "all".
	 */
	public static String stepsToString(int stepsMask) {
		return stepsMask==1 ? "last" : stepsMask==2 ? "important" : "all"; 
	}
	
	/**
	 * Always accepts the change; it only rewrites the summary text.
	 */
	public static class SummaryListener implements OnPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			return updateSummary(preference, value, true);
		}
		
		/**
		 * For a list preference the summary is the label of the matching entry with a trailing
		 * "..." cut off, so a label "Custom..." shows as "Custom"; a value with no matching entry
		 * gives a null summary. Other preferences show the raw string, and a RingtonePreference
		 * must never be bound here because it throws.
		 */
		public boolean updateSummary(Preference preference, Object value, boolean summary) {
			final String result = value.toString();			
			String summaryValue = result;
			if (preference instanceof ListPreference) {
			    ListPreference listPreference = (ListPreference) preference;

			    int index = listPreference.findIndexOfValue(result);
				summaryValue = index >= 0 ? listPreference.getEntries()[index].toString() : null;
				if (summaryValue != null && summaryValue.endsWith("...")) summaryValue = summaryValue.substring(0, summaryValue.length() - 3);
			} else if (preference instanceof RingtonePreference) {
				throw new Error("Should not happen");
			}
			preference.setSummary(summaryValue);
			
			return true;
		}

	}
	
	/**
	 * Null preferences are ignored, so results of findPreference for keys from the optional XML
	 * can be passed straight in. An existing listener is kept and runs first, and the summary is
	 * updated only when that listener accepts the change. The summary is then filled once from the
	 * stored string, or "" when the key is absent.
	 */
	public static void bindSummaryListener(Preference preference) {
		if (preference == null) return;
		final OnPreferenceChangeListener before = preference.getOnPreferenceChangeListener();
		if (before != null) {
			preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					return before.onPreferenceChange(preference, newValue) && getSummaryListener().onPreferenceChange(preference, newValue);
				}
			});
		} else {
			preference.setOnPreferenceChangeListener(summaryListener);
		}
		String value = loadPrefs(preference.getContext()).getString(preference.getKey(), "");
		summaryListener.updateSummary(preference, value, false);
	}
	
	/**
	 * Copies both arrays and inserts the name and value at the same index, clamped to the end of
	 * the list, then returns the index actually used. Example: with three entries and pos 5, the
	 * new entry lands at index 3 and 3 is returned.
	 */
	public static int insertEntry(ListPreference pref, String name, String value, int pos) {
		CharSequence[] names = pref.getEntries();
		CharSequence[] values = pref.getEntryValues();
		List<CharSequence> newNames = new ArrayList<CharSequence>(names.length+1);
		List<CharSequence> newValues = new ArrayList<CharSequence>(values.length+1);
		newNames.addAll(Arrays.asList(names));
		newValues.addAll(Arrays.asList(values));
		pos = Math.min(pos, names.length);
		newNames.add(pos, name);
		newValues.add(pos, value);
		pref.setEntries(newNames.toArray(new CharSequence[0]));
		pref.setEntryValues(newValues.toArray(new CharSequence[0]));
		return pos;
	}
	
	public static void logMessage(String message) {
	}
	
	/**
	 * The saved language and theme are applied before super.onCreate so the views are built with
	 * them. The default entry is inserted at the top of each frequency list before the custom
	 * entry is appended and before the stars are added, so later lookups see the final lists.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		manager = AppSettings.getInstance(this);
		manager.applySavedLanguage(this);
		
		ToolbarActivity.applyTheme(this, manager);
		super.onCreate(savedInstanceState);
		
		hasAdvancedOptions = manager.isAdvancedEnabled();

        jobId = getIntent().getIntExtra("job-id", -1);
		PendingHighlight.instance.update(jobId);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.tracker_settings);
        
        prefs = loadPrefs(getApplicationContext());
        String jobName = prefs.getString("tracker_name", null);
        // The name and id rows are set up only when a job name was saved into the preferences.
        if (jobName != null) {
			setupJobName(jobName);
			setupJobId(jobId);
        }
        
        setTitle(getString(R.string.title_activity_tracker_settings));
        ListPreference prefWifi = (ListPreference) findPreference("tracker_frequency_wifi");
        ListPreference prefMobile = (ListPreference) findPreference("tracker_frequency_mobile"); 
        // Puts an entry with value "-1" at the top of each list, labelled with the global Wi-Fi or
        // mobile frequency.
        setupFrequencies(prefWifi, prefMobile);
        
        // Summaries are bound after the extra entries exist, so the stored value can be matched to
        // its label.
        if (hasAdvancedOptions) {
            setupFrequencyPref(this, getString(R.string.tracker_settings_freq_wifi_title), prefWifi);
	        setupFrequencyPref(this, getString(R.string.tracker_settings_freq_mobile_title), prefMobile);
        	
	        bindSummaryListener(prefWifi);
	        bindSummaryListener(prefMobile);
        }
        setupFrequencyOptions(this, prefWifi, prefMobile);
        
        setupChangeSelection();
        if (hasAdvancedOptions) {
	        addPreferencesFromResource(R.xml.tracker_settings_advanced);
	        bindSummaryListener(findPreference("tracker_steps"));
	        bindSummaryListener(findPreference("tracker_url"));
	    	setupTimeLimited();
	    	setupDaysLimited();
	    	setupTestNotification();
	    	setupSpeed();
        }
        // setupTriggers and setupSilentAlarm check hasAdvancedOptions themselves, so they run in
        // both modes.
        setupTriggers();
        setupSilentAlarm();
	}
	
	/**
	 * Times are minutes since midnight, as pickTime splits them with /60 and %60: the defaults
	 * 8*60 = 480 and 17*60 = 1020 are 08:00 and 17:00. A days value of 0 is an empty weekday mask.
	 */
	public final TimePeriod readTimePeriod() {
    	int start = prefs.getInt("tracker_time_start", 8*60);
    	int end = prefs.getInt("tracker_time_end", 17*60);
    	int days = prefs.getInt("tracker_time_days", 0);
    	TimePeriod restriction = new TimePeriod(start, end, days);
    	restriction.setTimeEnabled(prefs.getBoolean("tracker_time_limited", false));
		return restriction;
	}
	
	/**
	 * Clears the AppState singleton before reopening CssActivity in update mode for this job. A
	 * negative request code means Android delivers no result back to this screen.
	 */
	public final void setupChangeSelection() {
		Preference changeSelection = findPreference("change_selection");
		changeSelection.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				AppState.clearInstance();
				final Intent intent = new Intent(TrackerSettingsActivity.this, CssActivity.class);
				intent.putExtra("mode", CssActivity.JobMode.UPDATE_JOB);
				intent.putExtra("job", getJobId(TrackerSettingsActivity.this));
				startActivityForResult(intent, -1);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
				return true;
			}
		});
	}

	/**
	 * Without advanced options the triggers row is removed from the general category. With them,
	 * the trigger state is built once from the serialized job and sent to TriggerActivity, and
	 * onActivityResult takes back the edited state for request code 41.
	 */
	public final void setupTriggers() {
		Preference pref = findPreference("change_triggers");
		if (pref != null) {
			if (hasAdvancedOptions) {
				if (triggers == null) {
					Job job = (Job) getIntent().getSerializableExtra("job");
					triggers = new TriggerState(job);
				}
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference p) {
						Intent intent = TriggerActivity.createIntent(TrackerSettingsActivity.this, getJobId(TrackerSettingsActivity.this), getTriggers(TrackerSettingsActivity.this));
						startActivityForResult(intent, 41);
						overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
						return true;
					}
				});
			} else {
				PreferenceCategory cat = (PreferenceCategory) findPreference("tracker_category_general");
				cat.removePreference(pref);
			}
		}
	}

	/**
	 * The speed row is shown only when the "speed" config flag is on; otherwise it is removed from
	 * the navigation category.
	 */
	public final void setupSpeed() {
		Preference pref = findPreference("tracker_speed");
		boolean is_dev = AppConfig.getBoolean("speed");
		if (!is_dev) {
			PreferenceCategory cat = (PreferenceCategory) findPreference("tracker_category_navigation");
			cat.removePreference(pref);
		} else {
			bindSummaryListener(pref);
		}
	}

	/**
	 * The job from the intent is cloned and the current preference values are applied to the
	 * clone, so the test notification shows unsaved edits without touching the original. When
	 * ringtoneChanged is set, applyPrefsToJob also stores the alert tone for the clone through
	 * AppSettings.
	 */
	public final void setupTestNotification() {
		Preference pref = findPreference("tracker_notification_test");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				Job job1 = (Job) TrackerSettingsActivity.this.getIntent().getSerializableExtra("job");
				job1 = job1.clone();
				applyPrefsToJob(job1, getApplicationContext());
				Notifier notifier = Notifier.getInstance(TrackerSettingsActivity.this.getApplicationContext(), null);
				notifier.showTestChange(job1);
				return true;
			}
		});
	}
	
	/**
	 * Checking the box opens the start-time picker, which chains to the end-time picker.
	 * Unchecking passes false explicitly, because the listener runs before the checkbox stores its
	 * new value. Returning true lets the checkbox store the value.
	 */
	public final void setupTimeLimited() {
		Preference timeRestrictionEnabled = findPreference("tracker_time_limited");
		if (timeRestrictionEnabled == null) return;
		updateTimeSummary(null);
		timeRestrictionEnabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean checked = (Boolean) newValue;
				if (checked) {
					showTimePicker(TrackerSettingsActivity.this, preference, true);
				} else {
					setTimeLimitedSummary(TrackerSettingsActivity.this, false);
				}
				return true;
			}
		});
	}
	
	/**
	 * Checking the box opens the weekday dialog, which can uncheck it again if no day is chosen;
	 * unchecking writes a zero mask at once.
	 */
	public final void setupDaysLimited() {
		final CheckBoxPreference daysRestrictionEnabled = (CheckBoxPreference) findPreference("tracker_days_limited");
		if (daysRestrictionEnabled == null) return;
		updateDaysSummary(null);
		daysRestrictionEnabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean checked = (Boolean) newValue;
				if (checked) {
					showDaysPicker(TrackerSettingsActivity.this, daysRestrictionEnabled);
				} else {
					SharedPreferences prefs = getActivityPrefs(TrackerSettingsActivity.this);
					prefs.edit().putInt("tracker_time_days", 0).apply();
					setDaysLimitedSummary(TrackerSettingsActivity.this, false);
				}
				return true;
			}
		});
	}

	/**
	 * A null argument reads the stored checkbox state, and callers pass the new state when the
	 * change has not been stored yet. An enabled limit formats the time range into the string
	 * resource and may show the inactive warning.
	 */
	public final void updateTimeSummary(Boolean timeEnabled) {
		Preference timeLimited = findPreference("tracker_time_limited");
		if (timeLimited == null) return;
		String timeText;
		if (timeEnabled == null) timeEnabled = prefs.getBoolean("tracker_time_limited", false); 
		if (timeEnabled) {
			String str = getString(R.string.tracker_settings_time_summary);
			TimePeriod schedule = readTimePeriod();
			timeText = MessageFormat.format(str, schedule.formatTimeRange());
			warnIfInactive(schedule);
		} else {
			timeText = getString(R.string.tracker_settings_time_summary_disabled);
		}
		timeLimited.setSummary(timeText);
	}

	/**
	 * Uses the same pattern for weekdays, with describeWeekdays giving the text.
	 */
	public final void updateDaysSummary(Boolean daysEnabled) {
		Preference daysLimited = findPreference("tracker_days_limited");
		if (daysLimited == null) return;
		String dayText;
		if (daysEnabled == null) daysEnabled = prefs.getBoolean("tracker_days_limited", false); 
		if (daysEnabled) {
			TimePeriod schedule = readTimePeriod();
			dayText = schedule.describeWeekdays();
			warnIfInactive(schedule);
		} else {
			dayText = getString(R.string.tracker_settings_days_summary_disabled);
		}
		daysLimited.setSummary(dayText);
	}

	/**
	 * When the schedule is not active now, shows a toast with the span until nextStartTime,
	 * rounded to minutes and with its first letter lowercased. Both summary methods call this
	 * method, and the RateLimiter keyed "warn-silent" decides whether a given call may show the
	 * toast.
	 */
	public final void warnIfInactive(TimePeriod schedule) {
		if (!schedule.isActive() && RateLimiter.forKey("warn-silent", 2, RateLimiter.DEFAULT_OPTIONS).allow()) {
			long time = schedule.nextStartTime(System.currentTimeMillis());
			long now = System.currentTimeMillis();
			Toast.makeText(this, 
					MessageFormat.format(getString(R.string.tracker_settings_time_inactive), 
							StringUtils.lowercaseFirst(
									DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE))), 
							Toast.LENGTH_LONG).show();
			
		}
	}
	
	/**
	 * The start picker reads tracker_time_start and the end picker reads tracker_time_end; a
	 * stored -1 falls back to the last chosen value, then to 08:00 or 17:00. Example: a stored 570
	 * opens at hour 9, minute 30. Choosing a start stores it as both the current and last value
	 * and opens the end picker; choosing an end stores it and refreshes the summary with true.
	 */
	public final void pickTime(final Preference parent, final boolean start) {
		Context context = parent.getContext();
		final boolean is24HourView = DateFormat.is24HourFormat(context);
		final SharedPreferences prefs = this.prefs;
		
		int defaultVal;
		int time;
		if (start) {
			defaultVal = 8*60;
			time = prefs.getInt("tracker_time_start", 8*60);
			if (time == -1) time = prefs.getInt("tracker_last_time_start", defaultVal);
		} else {
			defaultVal = 17*60;
			time = prefs.getInt("tracker_time_end", 17*60);
			if (time == -1) time = prefs.getInt("tracker_last_time_end", defaultVal);
		}
		final int titleId = start ? R.string.tracker_settings_time_choose_start : R.string.tracker_settings_time_choose_end;
		
		int hour = time / 60;
		int minute = time % 60;
		
		TimePickerDialog picker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
			// the dialog may report the time more than once
			int setDate = 0;
			@Override
			public void onTimeSet(TimePicker view, int hr, int min) {
				// Only the first report is handled, so a repeated callback cannot write twice or
				// open a second end picker.
				if (++setDate > 1) return;
				int value = hr * 60 + min;
				if (start) {
					getActivityPrefs(TrackerSettingsActivity.this).edit().putInt("tracker_time_start", value).putInt("tracker_last_time_start", value).apply();
					showTimePicker(TrackerSettingsActivity.this, parent, false);
				} else {
					getActivityPrefs(TrackerSettingsActivity.this).edit().putInt("tracker_time_end", value).putInt("tracker_last_time_end", value).apply();
					setTimeLimitedSummary(TrackerSettingsActivity.this, true);
				}
			}

		}, hour, minute, is24HourView) {
			// Wraps the picker view in a vertical layout with a centred title on top;
			// setTitle(null) below removes the dialog's own title, so only this title shows.
			@Override
			@SuppressWarnings("deprecation")
			public void setView(View view) {
				LinearLayout layout = new LinearLayout(TrackerSettingsActivity.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		        TextView title = new TextView(TrackerSettingsActivity.this);
		        title.setText(titleId);
		        title.setTextAppearance(TrackerSettingsActivity.this, android.R.style.TextAppearance_DialogWindowTitle);
		        title.setGravity(Gravity.CENTER);
		        layout.addView(title);
		        
				layout.addView(view);
				super.setView(layout);
			}
		};
		picker.setTitle(null);
		picker.show();
	}
	
	/**
	 * The dialog starts from tracker_last_time_days. The chosen mask is stored as both the current
	 * and last value, and an empty mask unchecks the box instead of refreshing the summary.
	 */
	public final void pickDays(final CheckBoxPreference parent) {
		
		WeekdaysDialog d = new WeekdaysDialog(this, new WeekdaysDialog.DaysSelectedListener() {
			@Override
			public void onDaysSelected(int days) {
				SharedPreferences.Editor edit = getActivityPrefs(TrackerSettingsActivity.this).edit();
				edit.putInt("tracker_time_days", days);
				edit.putInt("tracker_last_time_days", days);
				edit.apply();
				
				if (days != 0) {
					setDaysLimitedSummary(TrackerSettingsActivity.this, true);
				} else {
					// reject
					parent.setChecked(false);
				}
			}
		});
		d.setDaysMask(prefs.getInt("tracker_last_time_days", 0));
		d.show();
    }
	
	/**
	 * These static forwarders let the anonymous listeners reach instance members through an
	 * explicit activity reference.
	 */
	public static void showTimePicker(TrackerSettingsActivity preferences, Preference time, boolean start) {
		preferences.pickTime(time, start);
	}
	
	public static void showDaysPicker(TrackerSettingsActivity preferences, CheckBoxPreference days) {
		preferences.pickDays(days);
	}
	
	public static void setTimeLimitedSummary(TrackerSettingsActivity preferences, Boolean enabled) {
		preferences.updateTimeSummary(enabled);
	}
	
	public static void setDaysLimitedSummary(TrackerSettingsActivity preferences, Boolean enabled) {
		preferences.updateDaysSummary(enabled);
	}
	
	public static TriggerState getTriggers(TrackerSettingsActivity preferences) {
		return preferences.triggers;
	}
	
	public static SharedPreferences getActivityPrefs(TrackerSettingsActivity preferences) {
		return preferences.prefs;
	}

	public static int getJobId(TrackerSettingsActivity preferences) {
		return preferences.jobId;
	}
	
	public static SummaryListener getSummaryListener() {
		return summaryListener;
	}
	
	/**
	 * The sound-in-silent-time checkbox follows the enabled state of the change-notification
	 * checkbox. On O and later, checking the alarm box checks Do Not Disturb bypass on the
	 * override channel, then sets the ringtone preference to the override or normal channel
	 * according to the result. The box stays unchecked until the user allows bypass in the channel
	 * settings that ensureDndBypass opens.
	 */
	public final void setupSilentAlarm() {
        if (!hasAdvancedOptions) return;

		linkCheckBoxes("tracker_notification_enabled", "tracker_silenttime_sound");
        
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("tracker_silenttime_alarm");
        pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (newValue instanceof Boolean && ((Boolean) newValue) == true) {
						// Checkbox was just toggled to checked
						// Set bypass temporarily for rebuild of ringtone preference
						setSilentAlarmOverride(TrackerSettingsActivity.this, true);
						boolean allowBypass = isSilentAlarmAllowed(TrackerSettingsActivity.this);
						setSilentAlarmOverride(TrackerSettingsActivity.this, allowBypass);
						if (!allowBypass) {
							// user must manually allow access first
							return false; 
						} else {
							// can now be set
							return true;
						}
					} else {
						// Must be false and not checked
						setSilentAlarmOverride(TrackerSettingsActivity.this, false);
					}
				}
				return true;
			}
		});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	// Starts the ringtone preference on the channel that matches the saved checkbox state.
        	updateRingtoneSettings(pref.isChecked());
        }
        // Reset for each screen, so applyPrefsToJob writes the tone back only when it was picked
        // here.
        ringtoneChanged = false;
        getRingtonePreference().setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setRingtoneChanged(true);
				// Posted to the main looper so the check runs after this listener returns and the
				// new tone is stored. If the channel for that tone cannot bypass Do Not Disturb,
				// the alarm box is unchecked.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pref.isChecked() && !checkDndBypass(TrackerSettingsActivity.this)) {
							pref.setChecked(false);
						}
					}
				});
				return true;
			}
		});
	}

	public static void setSilentAlarmOverride(TrackerSettingsActivity preferences, boolean value) {
		preferences.updateRingtoneSettings(value);
	}
	
	public static boolean isSilentAlarmAllowed(TrackerSettingsActivity preferences) {
		return preferences.ensureDndBypass();
	}
	
	/**
	 * Returns its argument so the call can be used inside an expression.
	 */
	public static boolean setRingtoneChanged(boolean value) {
		ringtoneChanged = value;
		return value;
	}
	
	public static boolean checkDndBypass(TrackerSettingsActivity preferences) {
		return preferences.isDndBypassAllowed();
	}
	
	/**
	 * Puts the job id into a RESULT_OK result; it runs before the activity finishes on back or
	 * home.
	 */
	public final void returnJobId() {
		Intent intent = new Intent();
		intent.putExtra("job-id", jobId);
		setResult(RESULT_OK, intent);
	}

	/**
	 * Each change copies the controlling checkbox's new value onto the enabled state of the
	 * controlled ones, then calls the earlier listener. The change is always accepted, whatever
	 * the earlier listener returns.
	 */
	public final void linkCheckBoxes(String controllingName, String... controlledNames) {
		final CheckBoxPreference controlling = (CheckBoxPreference) findPreference(controllingName);
		final CheckBoxPreference[] controlled = new CheckBoxPreference[controlledNames.length];
		for (int i = 0; i < controlledNames.length; i++) {
			controlled[i] = (CheckBoxPreference) findPreference(controlledNames[i]);
		}
		final OnPreferenceChangeListener previous = controlling.getOnPreferenceChangeListener();
		controlling.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean value = (Boolean) newValue;
				for (CheckBoxPreference ctrl : controlled) {
					ctrl.setEnabled(value);
				}
				if (previous != null) previous.onPreferenceChange(preference, newValue);
				return true;
			}
		});
	}

	/**
	 * The name summary comes from the stored value through bindSummaryListener, not from the
	 * argument.
	 */
	public final void setupJobName(String name) {
		bindSummaryListener(findPreference("tracker_name"));
	}

	public final void setupJobId(int id) {
		findPreference("tracker_id").setSummary(String.valueOf(id));
	}

	/**
	 * The value "-1" of the inserted entry is also what applyPrefsToJob parses when a frequency
	 * key is missing.
	 */
	public final void setupFrequencies(Preference prefWifi, Preference prefMobile) {
		String optionDefault = getString(R.string.frequency_default);
		String defaultStr = String.valueOf(-1);
		int freqWifi = manager.getWifiFrequency();
		int freqMobile = manager.getMobileFrequency();
        setFrequencySummary(prefWifi, optionDefault, freqWifi, defaultStr);
        setFrequencySummary(prefMobile, optionDefault, freqMobile, defaultStr);
	}
	
	/**
	 * Builds a label of the form optionDefault (interval) from the global frequency and inserts it
	 * at position 0 with the given value.
	 */
	public final void setFrequencySummary(Preference pref, String optionDefault, int frequency, String valueStr) {
		StringBuilder valueBuilder = new StringBuilder(32);
        valueBuilder.append(optionDefault);
        valueBuilder.append(" (");
        FrequencyDialog.appendIntervalText(this, frequency, valueBuilder);
        valueBuilder.append(")");
        String firstEntry = valueBuilder.toString();
        ListPreference prefWifiList = (ListPreference) pref; 
        int posIfAbsent = 0;
        String labelIfAbsent = firstEntry;
        String valueIfAbsent = valueStr;
		insertEntry(prefWifiList, labelIfAbsent, valueIfAbsent, posIfAbsent);
	}

	/**
	 * Any name or mode maps to the AppSettings store, so preferences inflated from XML persist
	 * into the keys that saveJobToPrefs and applyPrefsToJob use. manager is set first in onCreate
	 * so it is ready before inflation.
	 */
	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		// intercept default preferences and return current settings instead
		return manager.getPrefs();
	}

    /**
     * Only request code 41 with RESULT_OK replaces the trigger state; a cancelled or other result
     * keeps the current one.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 41 && resultCode == RESULT_OK) {
			triggers = (TriggerState)data.getSerializableExtra("triggerSettings");
		}
	}
	
	/**
	 * Compares each "tracker_*" value with the job, sets only the fields that differ and returns
	 * true if any did. Most reads default to the job's own value, so a missing key leaves the
	 * field alone. The frequency and time keys default to -1 and the time and days limits to off.
	 * A null job throws RuntimeException, and a non-numeric frequency or speed string throws
	 * NumberFormatException.
	 */
	public static boolean applyPrefsToJob(Job job, Context context) {
		boolean changed = false;
		if (job == null) throw new RuntimeException("job = null");
		SharedPreferences prefs = loadPrefs(context);
		String currentName = job.getName();
		String newName = prefs.getString("tracker_name", null);
		if (!(TextUtils2.equalsNullSafe(newName, currentName))) { 
			job.setName(newName); 
			changed = true; 
			logMessage("Changing tracker name to " + newName);
		}

		int currentFreqWifi = job.getFrequencyWifi();
		int newFreqWifi = Integer.parseInt(prefs.getString("tracker_frequency_wifi", "-1"));
		if (newFreqWifi != currentFreqWifi) { 
			job.setFrequencyWifi(newFreqWifi); 
			changed = true; 
			logMessage("Changing tracker wifi frequency to " + newFreqWifi);
		}

		int currentMobile = job.getFrequencyMobile();
		int newMobile = Integer.parseInt(prefs.getString("tracker_frequency_mobile", "-1"));
		if (newMobile != currentMobile) { 
			job.setFrequencyMobile(newMobile); 
			changed = true; 
			logMessage("Changing tracker mobile frequency to " + newMobile);
		}
		
		// The stored flag is the inverse of deactivated. Example: with deactivated true and
		// tracker_enabled true, !true is false, which differs from true, so the job becomes
		// active.
		if (!(job.getDeactivated() == !prefs.getBoolean("tracker_enabled", job.getDeactivated()))) { 
			job.setDeactivated(!prefs.getBoolean("tracker_enabled", job.getDeactivated())); 
			changed = true;
			logMessage("Tracker is now " + (job.getDeactivated() ? "inactive" : "active"));
		}

		String currentAgent = job.getUserAgent();
		String newAgent = prefs.getString("tracker_useragent", job.getUserAgent());
		if (!TextUtils2.equalsNullSafe(newAgent, currentAgent)) {
			job.setUserAgent(newAgent); 
			changed = true;
			logMessage("Now using the user-agent: " + newAgent);
		}
		
		String currentAcceptLanguage = job.getAcceptLanguage();
		String newAcceptLanguage = prefs.getString("tracker_acceptlanguage", job.getAcceptLanguage());
		// A null stored value leaves the job's accept-language unchanged.
		if (newAcceptLanguage != null && !newAcceptLanguage.equals(currentAcceptLanguage)) {
			job.setAcceptLanguage(newAcceptLanguage); 
			changed = true;
			logMessage("Now using the accept-language: " + newAcceptLanguage);
		}
		
		boolean newWebBrowser = prefs.getBoolean("tracker_browser", job.getRealWebBrowser());
		if (!(job.getRealWebBrowser() ==  newWebBrowser)) {
			job.setRealWebBrowser(newWebBrowser);
			changed = true;
			logMessage("using JavaScript browser: " + newWebBrowser);
		}

		boolean currentCaseInsensitive = job.getCaseInsensitive();
		boolean newCaseInsensitive = prefs.getBoolean("tracker_case_insensitive", job.getCaseInsensitive());
		if (!(currentCaseInsensitive == newCaseInsensitive)) {
			job.setCaseInsensitive(newCaseInsensitive);
			changed = true;
			logMessage("case insensitive: " + newCaseInsensitive);
		}

		boolean currentIgnoreWhitespace = job.getIgnoreWhitespace();
		boolean newIgnoreWhitespace = prefs.getBoolean("tracker_ignore_whitespace", job.getIgnoreWhitespace());
		if (!(currentIgnoreWhitespace == newIgnoreWhitespace)) {
			job.setIgnoreWhitespace(newIgnoreWhitespace);
			changed = true;
			logMessage("ignore whitespace: " + newIgnoreWhitespace);
		}

		boolean currentIgnoreNumbers = job.getIgnoreOtherNumbers();
		boolean newIgnoreNumbers = prefs.getBoolean("tracker_ignore_numbers", job.getIgnoreOtherNumbers());
		if (!(currentIgnoreNumbers == newIgnoreNumbers)) {
			job.setIgnoreOtherNumbers(newIgnoreNumbers);
			changed = true;
			logMessage("ignore numbers: " + newIgnoreNumbers);
		}

		boolean currentIgnoreLinesOrder = job.getIgnoreLinesOrder();
		boolean newIgnoreLinesOrder = prefs.getBoolean("tracker_ignore_lines_order", job.getIgnoreLinesOrder());
		if (!(currentIgnoreLinesOrder == newIgnoreLinesOrder)) {
			job.setIgnoreLinesOrder(newIgnoreLinesOrder);
			changed = true;
			logMessage("ignore lines order: " + newIgnoreLinesOrder);
		}

		boolean currentChecksInSilentTime = job.getChecksInSilentTime();
		boolean newChecksInSilentTime = prefs.getBoolean("tracker_silenttime_checks", job.getChecksInSilentTime());
		if (!(currentChecksInSilentTime == newChecksInSilentTime)) {
			job.setChecksInSilentTime(newChecksInSilentTime);
			changed = true;
			logMessage("checks in silent time: " + newChecksInSilentTime);
		}
		
		boolean currentSoundInSilentTime = job.getSoundInSilentTime();
		boolean newSoundInSilentTime = prefs.getBoolean("tracker_silenttime_sound", job.getSoundInSilentTime());
		if (!(currentSoundInSilentTime == newSoundInSilentTime)) {
			job.setSoundInSilentTime(newSoundInSilentTime);
			changed = true;
			logMessage("sound in silent time: " + newSoundInSilentTime);
		}
		
		boolean currentOverrideSilentMode = job.getOverrideSilentMode();
		boolean newOverrideSilentMode = prefs.getBoolean("tracker_silenttime_alarm", job.getOverrideSilentMode());
		if (!(currentOverrideSilentMode == newOverrideSilentMode)) {
			job.setOverrideSilentMode(newOverrideSilentMode);
			changed = true;
			logMessage("override silentmode: " + newOverrideSilentMode);
		}
		
		boolean currentEndlessNotification = job.getEndlessNotification();
		boolean newEndlessNotification = prefs.getBoolean("tracker_notification_endless", job.getEndlessNotification());
		if (!(currentEndlessNotification == newEndlessNotification)) {
			job.setEndlessNotification(newEndlessNotification);
			changed = true;
			logMessage("endless notification sound: " + newEndlessNotification);
		}
		
		boolean currentNotification = job.getNotificationOnChange();
		boolean newNotification = prefs.getBoolean("tracker_notification_enabled", job.getNotificationOnChange());
		if (!(currentNotification == newNotification)) {
			job.setNotificationOnChange(newNotification);
			changed = true;
			logMessage("notification enabled: " + newNotification);
		}
		
		boolean currentNotificationOnError = job.getNotificationOnError();
		boolean newNotificationOnError = prefs.getBoolean("tracker_notification_onerror", job.getNotificationOnError());
		if (!(currentNotificationOnError == newNotificationOnError)) {
			job.setNotificationOnError(newNotificationOnError);
			changed = true;
			logMessage("notification on error: " + newNotificationOnError);
		}
		
		boolean currentNotificationOnUnreachable = job.getNotificationOnUnreachable();
		boolean newNotificationOnUnreachable = prefs.getBoolean("tracker_notification_unreachable", job.getNotificationOnUnreachable());
		if (currentNotificationOnUnreachable != newNotificationOnUnreachable) {
			job.setNotificationOnUnreachable(newNotificationOnUnreachable);
			changed = true;
			logMessage("notification on unreachable: " + newNotificationOnUnreachable);
		}
		
		boolean currentIgnoreRedirects = job.getIgnoreUnknownRedirects();
		boolean newIgnoreRedirects = prefs.getBoolean("tracker_unknown_redirects", job.getIgnoreUnknownRedirects());
		if (!(currentIgnoreRedirects == newIgnoreRedirects)) { 
			job.setIgnoreUnknownRedirects(newIgnoreRedirects); 
			changed = true;
			logMessage("ignore unknown redirects: " + newIgnoreRedirects);
		}
		
		boolean currentUseCache = !job.getIgnoreCache();
		boolean newUseCache = prefs.getBoolean("tracker_usecache", !job.getIgnoreCache());
		if (!(currentUseCache == newUseCache)) { 
			job.setIgnoreCache(!newUseCache); 
			changed = true;
			logMessage("use cache: " + newUseCache);
		}
		
		// Reverses stepsToString with "important" to 2, "last" to 1 and anything else to 0.
		// Example: flags 1 ("last") and stored "all" set the flags to 0.
		String currentStep = stepsToString(job.getFlags());
		String newStep = prefs.getString("tracker_steps", currentStep);
		if (!stepsToString(job.getFlags()).equals(newStep)) { 
			job.setFlags("important".equals(newStep)? 2 : ("last".equals(newStep)? 1 : 0)); 
			changed = true;
			logMessage("steps: " + newStep);
		}
		
		boolean currentSimple = job.getSimpleTracker();
		boolean newSimple = prefs.getBoolean("tracker_simple", job.getSimpleTracker());
		if (!(currentSimple == newSimple)) { 
			job.setSimpleTracker(newSimple); 
			changed = true;
			logMessage("simple: " + newSimple);
		}
		
		// The stored ordinal indexes ConnectionSpeed.values(), so a number outside its range
		// throws ArrayIndexOutOfBoundsException.
		int newSpeed = Integer.parseInt(prefs.getString("tracker_speed", String.valueOf(ConnectionSpeed.DEFAULT.ordinal())));
		if (!(job.getSpeedMode().ordinal() == newSpeed)) {
			job.setSpeedMode(ConnectionSpeed.values()[newSpeed]);
			changed = true;
			logMessage("speed: " + newSpeed);
		}
		
		String newAddress = prefs.getString("tracker_url", job.getAddress());
		if (!TextUtils2.equalsNullSafe(newAddress, job.getAddress())) {
			job.setAddress(newAddress);
			job.setOverrideFinalUrl(true);
			changed = true;
			logMessage("URL: " + newAddress);
		}

		// The setters below act on the object returned by getTimePeriod, with each part compared
		// and set on its own.
		boolean isTimeRestricted = prefs.getBoolean("tracker_time_limited", false);
		TimePeriod restriction = job.getTimePeriod();
		if (isTimeRestricted != restriction.isTimeEnabled()) {
			restriction.setTimeEnabled(isTimeRestricted);
			changed = true;
		}
		int start = prefs.getInt("tracker_time_start", -1);
		if (start != restriction.getStartTime()) {
			restriction.setStartTime(start);
			changed = true;
		}
		int end = prefs.getInt("tracker_time_end", -1);
		if (end != restriction.getEndTime()) {
			restriction.setEndTime(end);
			changed = true;
		}
		// A stored mask counts only while the days checkbox is on; otherwise the period gets 0.
		int days = prefs.getBoolean("tracker_days_limited", false)? 
				prefs.getInt("tracker_time_days", 0) : 0;
		if (restriction.getWeekDays() != days) {
			restriction.setWeekDays(days);
			changed = true;
		}
		
		// A missing ringtone key passes null to setAlertTone.
		if (ringtoneChanged) {
			String value = prefs.getString("tracker_ringtone", null);
			AppSettings.getInstance(context).setAlertTone(job, value);
		}

		return changed;
	}

	/**
	 * The result has to be set before super.onBackPressed finishes the activity, or the caller
	 * would not receive it.
	 */
	@Override
	public void onBackPressed() {
		returnJobId();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tracker_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_help) {
			HelpActivity.startHelp(this, "alert_settings");
			return true;
		} else if (item.getItemId() == R.id.action_settings) {
			SettingsActivity.startSettings(this);
			return true;
		}
		// The toolbar home button goes through onBackPressed, so it returns the same result as the
		// back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}


		return super.onOptionsItemSelected(item);
		
	}
	
	/**
	 * Refreshes the ringtone preference after every permission result, whatever the request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		OreoRingtonePreference pref = getRingtonePreference();
		if (pref != null) {
			pref.refresh();
		}
	}
	
    public final OreoRingtonePreference getRingtonePreference() {
		return (OreoRingtonePreference) findPreference("tracker_ringtone");
	}

	/**
	 * Picks the sound channel for the given override state. The default sound is the app's default
	 * ringtone before O and the channel's sound from O on. Does nothing when the ringtone row is
	 * not on screen.
	 */
	public final void updateRingtoneSettings(boolean value) {
		OreoRingtonePreference pref = getRingtonePreference();
		if (pref == null) return;
		
		NotificationChannels channels = Notifier.getInstance(getApplicationContext(), null).getChannels();
		pref.setChannelId(channels.getSoundChannel(value));
		pref.setDefaultUri(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? manager.getDefaultRingtone() : channels.getChannelSound(manager));
		pref.refresh();
	}

	/**
	 * When bypass is not allowed, shows a toast, opens the system settings of the current channel
	 * and returns false; the user has to allow bypass there and then check the box again.
	 */
	public final boolean ensureDndBypass() {
		boolean allowBypass = isDndBypassAllowed();
		if (!allowBypass) {
			Toast.makeText(this, "Please allow to bypass Do Not Disturb", Toast.LENGTH_LONG).show();
			Intent intent = AppLinks.channelSettingsIntent(getNotificationChannel().getId());
			startActivity(intent);
			return false;
		}
		return true;
	}
	
	/**
	 * A missing channel counts as bypass not allowed.
	 */
	public final boolean isDndBypassAllowed() {
		NotificationChannel channel = getNotificationChannel();
		return channel != null ? channel.canBypassDnd() : false;
	}
	
	/**
	 * Prefers the ringtone preference's own channel. If it has none, looks up the urgent channel
	 * for its sound URI. Returns null when the notification service is unavailable.
	 */
	public final NotificationChannel getNotificationChannel() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) return null;
		OreoRingtonePreference pref = getRingtonePreference();
		NotificationChannel channel = pref.getChannel();
		if (channel == null) {
			NotificationChannels ch = Notifier.getInstance(this, null).getChannels();
			channel = nm.getNotificationChannel(ch.urgentChannelIdFor(pref.getSoundUri(), manager));
		}
		return channel;
	}
	
}
