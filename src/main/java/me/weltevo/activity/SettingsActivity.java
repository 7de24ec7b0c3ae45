/*
 * Builds the app's settings screen on Android's preference framework in one of two layouts: on
 * screens below xlarge size a single scrolling list that addAllPreferences assembles from several
 * XML resources under category headings, and on xlarge screens a header list from onBuildHeaders
 * whose entries open the nested fragment classes. Static binder helpers attach change listeners
 * that rewrite summaries, recreate the activity after theme or language changes, open system
 * battery or notification-channel screens, and start the advanced or webhook flows. Static fields
 * are shared by the activity and its fragments: instance points at the live activity,
 * resultChanged becomes the activity result on back press, and pendingFrequency, set by
 * startSettingsWithFrequency and cleared in onStop, picks a preference to open after a delay.
 * onPostCreate fills the list and then binds CheckerService, whose connection supplies the key
 * store behind the master password controls.
 */
package me.weltevo.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;

import app.features.CertificateOptions;
import app.keystore.KeyStore2;
import app.support.AppLinks;
import app.support.AppSettings;
import app.support.NotificationChannels;
import app.support.Notifier;
import app.support.UsageTracker;
import app.ui.ToolbarActivity;
import me.weltevo.android.DelegatedPreferenceActivity;
import app.util.Logger2;

import me.weltevo.R;
import me.weltevo.android.MasterPasswordController;
import me.weltevo.android.PersistedDialog;
import me.weltevo.android.prefs.OreoRingtonePreference;
import me.weltevo.service.CheckerService;

/**
 * The lifecycle order matters here: onCreate sets prefs and the layout flag before super.onCreate,
 * which calls onBuildHeaders, then onPostCreate builds the single list and binds the service, and
 * onResume refreshes system-backed state and schedules any pending selection.
 */
public class SettingsActivity extends DelegatedPreferenceActivity {

    /**
     * One shared listener serves every bound preference; it holds no per-preference state and only
     * reads and writes the static fields.
     */
    private static PreferenceSummaryListener summaryListener = new PreferenceSummaryListener();
    /**
     * Set to true when the language or theme changes; saveResult turns it into result code 1, and
     * every start helper resets it to false.
     */
    private static boolean resultChanged;
    /**
     * Codes picked by the caller: 1 opens the service choice, 2 the wifi frequency list, 3 the
     * mobile frequency list, 4 the quiet-time area or notifications header; 0 means nothing
     * pending. onStop clears it, so only the first visible session acts on it.
     */
    private static int pendingFrequency;
    /**
     * Last known exemption state, written by removeBatteryPrefIfExempt and refreshBatteryPref and
     * compared with the requested state in the doze checkbox listener.
     */
    public static boolean ignoringBatteryOptimizations;

    /**
     * The most recent activity to run its constructor, onBuildHeaders, onCreate, onResume or
     * addAllPreferences; static listeners and the nested fragments reach the activity through it.
     * onDestroy clears it only while it still points at that same activity.
     */
    private static SettingsActivity instance;
    /**
     * True when the screen is below xlarge size; decided in onCreate and saved across recreation
     * under IS_SIMPLE_PREFERENCES.
     */
    private boolean simplePreferences;
    private boolean advancedMode;
    /**
     * Decides whether the security category or header is shown; computed once in onCreate.
     */
    private boolean securityEnabled;

    private AppSettings prefs;
    /**
     * Stays null until CheckerService connects.
     */
    private KeyStore2 checkerState;
    private CheckerConnection checkerConnection = new CheckerConnection();
    /**
     * Also null until the service connects; the master password listeners dereference it, so they
     * rely on the connection having completed before the user taps.
     */
    private MasterPasswordController securityController;

    /**
     * Receives the local binder from CheckerService.startAndBind in onPostCreate and hands its key
     * store to the master password controls.
     */
    private class CheckerConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast assumes the service runs in this process and returns its LocalBinder.
            final CheckerService.LocalBinder binder = (CheckerService.LocalBinder) service;
            CheckerService checker = binder.getService();
            checkerState = checker.getKeyStore();
            // A new controller is built on every connection, tied to whatever activity instance
            // holds at that moment.
            securityController = new MasterPasswordController(checkerState, instance);

            // The checkbox is found only on this activity's own screen, so it is null in the
            // header layout or when the security category was not added; the check then skips the
            // sync.
            final Preference pref = findPreference("pref_masterpassword_enabled");
            if (pref != null) {
                CheckBoxPreference cbpref = (CheckBoxPreference) pref;
                cbpref.setChecked(checkerState.isPasswordProtected());
            }
        }

        /**
         * Nothing is reset on disconnect; checkerState and securityController keep their last
         * values.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    /**
     * Setting instance here lets static code see this object before onCreate runs.
     */
    public SettingsActivity() {
        super();
        instance = this;
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static class PreferenceSummaryListener implements OnPreferenceChangeListener {

        /**
         * Returns true in every branch, so the framework always stores the new value.
         * applySettings is false only for the initial display from bindPreferenceSummary, so the
         * LED warning dialog and the language switch run only on a real user change.
         */
        public boolean updateSummary(Preference preference, Object value, boolean applySettings) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value not in the entry list, which leaves the
                // summary null.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                final String key = preference.getKey();
                // Index 0 never shows the warning; picking, for example, the entry at index 1
                // builds the dialog and shows it only when PersistedDialog.shouldShow agrees.
                if (applySettings && index > 0 && key.equals("pref_led_color")) {
                    final PersistedDialog d = new PersistedDialog(preference.getContext(), R.string.pref_led_warning_title, R.string.pref_led_warning, "led");
                    if (d.shouldShow()) {
                        d.show();
                    }
                } else if (applySettings && key.equals("pref_language")) {
                    final Context ctxt = preference.getContext();
                    final AppSettings settings = AppSettings.getInstance(ctxt);
                    final String oldValue = settings.getLanguage2();
                    if (!stringValue.equals(oldValue)) {
                        resultChanged = true;
                        settings.setLanguage(stringValue);
                        settings.applyLanguage(ctxt, stringValue);
                        recreateActivity();
                    }
                }
            } else if (preference instanceof RingtonePreference) {
                // nothing
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            return updateSummary(preference, value, true);
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryListener
     */
    private static void bindPreferenceSummary(Preference preference) {
        // When a listener is already set, the wrapper runs it first and updates the summary only
        // if it accepts, since && short-circuits. So specific binders such as bindThemePreference
        // must run before this method; binding afterwards would replace the summary listener
        // instead of wrapping it.
        final OnPreferenceChangeListener existing = preference.getOnPreferenceChangeListener();
        if (existing != null) {
            preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    return existing.onPreferenceChange(preference, value) &&
                            summaryListener.onPreferenceChange(preference, value);
                }
            });
        } else {
            // Set the listener to watch for value changes.
            preference.setOnPreferenceChangeListener(summaryListener);
        }

        // Trigger the listener immediately with the preference's
        // current value.
        final SharedPreferences preferences = getDefaultPrefs(preference.getContext());
        // Reads the stored value as a string with "" as default, so only string-valued preferences
        // may be bound: getString throws ClassCastException for a value stored as another type.
        String value = preferences.getString(preference.getKey(), "");
        // Shows the current value without running the language or LED side effects.
        summaryListener.updateSummary(preference, value, false);
    }

    /**
     * Linear scan over the screen's top-level items, category headings included; when the key is
     * absent it returns 0, so callers then act on the first item.
     */
    private static int indexOfPreference(PreferenceScreen screen, String key) {
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Runs 1500 ms after a resume, so the activity may already be closing; the early return avoids
     * touching a finishing or destroyed window.
     */
    private void selectInitialPreference(int pendingFrequency) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (isSimplePreferences(this)) {
            final PreferenceScreen screen = getPreferenceScreen();
            final int pendingIndex;

            // In the single list, codes 1 to 3 scroll to (for 2 and 3) and then tap the matching
            // list preference; code 4 only scrolls.
            switch (pendingFrequency) {
                case 1:
                    pendingIndex = indexOfPreference(screen, "pref_service");
                    break;
                case 2:
                    pendingIndex = indexOfPreference(screen, "default_wifi_frequency");
                    getListView().setSelection(pendingIndex);
                    break;
                case 3:
                    pendingIndex = indexOfPreference(screen, "default_mobile_frequency");
                    getListView().setSelection(pendingIndex);
                    break;
                case 4:
                    // Scrolls so the item just above the quiet-time entry is at the top, for
                    // example to position 11 when the entry is at 12, and does not open anything.
                    final int index = indexOfPreference(screen, "pref_quite_time_enabled");
                    getListView().setSelection(index - 1);
                    return;
                default:
                    return;
            }

            // A tap is simulated with no parent or view, which makes the preference at that
            // position perform its click and, for a list preference, open its choice dialog.
            screen.onItemClick(null, null, pendingIndex, 0);
        } else {
            final Bundle args;
            final String clazz;

            // In the header layout, code 1 needs nothing here because GeneralPreferenceFragment
            // opens the service choice in its own onResume; codes 2 and 3 switch to the data sync
            // fragment, whose onResume opens the right list, and code 4 switches to the
            // notification fragment.
            switch (pendingFrequency) {
                case 1:
                    return;
                case 2:
                case 3:
                    args = new Bundle();
                    clazz = DataSyncPreferenceFragment.class.getName();
                    break;
                case 4:
                    args = new Bundle();
                    clazz = NotificationPreferenceFragment.class.getName();
                    break;
                default:
                    return;
            }

            switchToHeader(clazz, args);
        }
    }

    private static SharedPreferences getDefaultPrefs(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * value is the new checkbox state; only turning it on starts WebhookActivity, and returning
     * true lets the checkbox store either state.
     */
    private static boolean onWebhooksToggled(Preference preference, Preference newValue, Object value) {
        final boolean isChecked = (Boolean) value;
        if (isChecked) {
            WebhookActivity.start(preference.getContext());
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static boolean isLargeScreen(final Context context) {
        // Masks the size bits of screenLayout; only XLARGE passes, so a LARGE tablet still gets
        // the single-list layout.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * SINGLE_TOP with REORDER_TO_FRONT brings an existing settings activity forward instead of
     * stacking a second one; resultChanged is reset so the new session starts as unchanged.
     */
    public static void startSettings(Activity activity) {
        final Intent intent = new Intent(activity, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        resultChanged = false;
    }

    public static void startSettingsForResult(Activity activity, int requestCode) {
        final Intent intent = new Intent(activity, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivityForResult(intent, requestCode);
        resultChanged = false;
    }

    /**
     * pendingFrequency must be set before the launch so the activity's onResume and the fragments'
     * onResume can read it.
     */
    public static void startSettingsWithFrequency(Activity activity, int requestCode, int frequency) {
        pendingFrequency = frequency;
        startSettingsForResult(activity, requestCode);
    }

    /**
     * Below API 23 there is no battery optimization exemption, so the checkbox is removed; it is
     * also removed when the app is already exempt. Otherwise its listener sends the user to the
     * system screen for the requested state.
     */
    private static void removeBatteryPrefIfExempt(final Preference pref, final PreferenceScreen screen) {
        if (Build.VERSION.SDK_INT < 23) {
            screen.removePreference(pref);
            return;
        }
        final Context ctxt = screen.getContext();
        final String packageName = ctxt.getPackageName();
        ignoringBatteryOptimizations = ((PowerManager) ctxt.getSystemService(Activity.POWER_SERVICE)).isIgnoringBatteryOptimizations(packageName);
        if (ignoringBatteryOptimizations) {
            screen.removePreference(pref);
        } else {
            pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final boolean enabled = (Boolean) newValue;
                    if (Build.VERSION.SDK_INT >= 23) {
                        final Context ctxt = pref.getContext();
                        final String packageName = ctxt.getPackageName();
                        // Only a state different from the last known one starts anything. Turning
                        // on opens the per-app request dialog addressed by a package: URI; turning
                        // off opens the system-wide optimization list.
                        if (ignoringBatteryOptimizations != enabled) {
                            final Intent intent = new Intent();
                            if (enabled) {
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + packageName));
                            } else {
                                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            }
                            // Some systems have no activity for these actions; the failure is
                            // logged and a toast shown instead of crashing.
                            try {
                                ctxt.startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                Logger2.logError(823707499L, "ignore battery unsupported", ex);
                                Toast.makeText(ctxt, "Your system does not support this feature.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    // The checkbox keeps the new value even if the user declines in the system
                    // screen; refreshBatteryPref in onResume resets it to the real state on
                    // return.
                    return true;
                }
            });
        }
    }

    /**
     * Any change triggers a preferences broadcast through MainApplication. This must run before
     * the API 26 removal of the preference, because findPreference would then return null and the
     * call would throw NullPointerException.
     */
    private static void bindPersistentNotification(final Activity activity, PreferenceScreen root) {
        final MainApplication app = (MainApplication) activity.getApplication();
        root.findPreference("pref_persistent_notification").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                app.broadcastPreferencesUpdated();
                return true;
            }
        });
    }

    /**
     * The list value is parsed as an integer, so a non-numeric value throws NumberFormatException.
     * 0 disables the service and enables app notifications; any other value enables the service
     * and disables notifications, but only when the service was off.
     */
    private static void bindServicePreference(final Activity activity, final PreferenceScreen root) {
        final MainApplication app = (MainApplication) activity.getApplication();
        root.findPreference("pref_service").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int which = Integer.parseInt(newValue.toString());
                final AppSettings settings = AppSettings.getInstance(activity.getApplicationContext());
                if (0 == which) {
                    settings.disableService("general settings");
                    app.enableNotifications();
                } else {
                    if (!settings.isServiceEnabled()) {
                        settings.enableService();
                        app.disableNotifications();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Preferences that are not checkboxes get no listener, since the toggle handler casts the
     * value to Boolean.
     */
    private static void bindWebhookToggle(final Preference pref) {
        if (!(pref instanceof CheckBoxPreference)) {
            return;
        }
        pref.setOnPreferenceChangeListener((preference, newValue) -> onWebhooksToggled(pref, preference, newValue));
    }

    private static void bindGetMoreClick(final Preference pref) {
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Launches from the static instance rather than the preference's context, so an
                // activity must be live when the user clicks.
                AppLinks.launchXp(instance, "settings", false);
                return true;
            }
        });
    }

    /**
     * A theme change marks the result as changed and recreates the activity so the new theme takes
     * effect; bindPreferenceSummary called afterwards wraps this listener.
     */
    private static void bindThemePreference(final Preference pref) {
        pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                resultChanged = true;
                recreateActivity();
                return true;
            }
        });
    }

    /**
     * Posting to the main looper lets the change listener return first, so the framework stores
     * the new value before the activity is rebuilt; the runnable uses whatever instance holds when
     * it runs.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void recreateActivity() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // When AppLinks.isSubsystemForAndroid is set, the activity is finished and
                // restarted with its own intent, flags cleared, instead of using recreate.
                if (AppLinks.isSubsystemForAndroid) {
                    final Intent intent = instance.getIntent();
                    intent.setFlags(0);
                    instance.finish();
                    instance.startActivity(intent);
                } else {
                    instance.recreate();
                }
            }
        });
    }

    /**
     * The preference is null when removeBatteryPrefIfExempt took it off the screen; below API 23
     * nothing is refreshed.
     */
    private static void refreshBatteryPref(Context ctxt, Preference pref) {
        if (pref == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            final String packageName = ctxt.getPackageName();
            final PowerManager pm = (PowerManager) ctxt.getSystemService(Activity.POWER_SERVICE);
            ignoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
            final CheckBoxPreference cbpref = (CheckBoxPreference) pref;
            cbpref.setChecked(ignoringBatteryOptimizations);
        }
    }

    /**
     * Only for API 26 and later, where sound and vibration belong to a notification channel:
     * ensureChannelFor returns the channel id for the current settings, the sound preference shows
     * that channel's sound, and the vibrate checkbox mirrors the channel and opens the system
     * channel screen on click. Called on each resume so state changed in the system screen shows
     * up on return.
     */
    private void bindNotificationChannelPrefs(final OreoRingtonePreference sound, CheckBoxPreference vibrate) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (sound == null && vibrate == null) {
            return;
        }
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        final Context ctxt = this.getApplicationContext();
        final Notifier notifier = Notifier.getInstance(ctxt, null);
        final NotificationChannels channels = notifier.getChannels();
        final String channelId = channels.ensureChannelFor(prefs);
        final NotificationChannel channel = manager.getNotificationChannel(channelId);

        if (sound != null) {
            sound.setDefaultSound(channels.getDefaultSoundChannel());
            sound.setSound(channels.getChannelSound(prefs));
            sound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Each sound change re-runs ensureChannelFor with the current settings.
                    channels.ensureChannelFor(prefs);
                    return true;
                }
            });
        }
        if (vibrate != null) {
            vibrate.setChecked(channel.shouldVibrate());
            vibrate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @SuppressLint("NewApi")
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(AppLinks.channelSettingsIntent(channelId));
                    return true;
                }
            });
        }
    }

    /**
     * Every name and mode is redirected to the AppSettings store, so the framework reads and
     * writes that store; prefs must already be set, which onCreate does before super.onCreate.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return prefs.getPrefs();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Accepts every fragment class name, so headers from the XML resources can open the nested
        // fragment classes.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity, or the caller would not
        // receive it.
        saveResult();
        super.onBackPressed();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // PreferenceActivity calls this from its own onCreate, before onCreate reaches its own
        // assignment, so instance is set here too.
        instance = this;

        if (!isSimplePreferences(this)) {
            final boolean isPro = prefs.isProUnlocked();
            // Advanced mode counts only when pro is unlocked. Example: pro unlocked with advanced
            // off loads the basic headers; without pro the basic_simple set loads, minus the
            // advanced-mode header when the experimental feature is on.
            final boolean isAdvanced = isPro && prefs.isAdvancedEnabled();

            if (isAdvanced) {
                loadHeadersFromResource(R.xml.pref_headers_advanced, target);
            } else if (!isPro) {
                loadHeadersFromResource(R.xml.pref_headers_basic_simple, target);
                if (prefs.isExperimentalFeature()) {
                    removeHeader(target, R.string.pref_header_advanced_mode);
                }
            } else {
                loadHeadersFromResource(R.xml.pref_headers_basic, target);
            }

            // The concurrency header stays only in advanced mode or when the CONCURRENCY feature
            // is present.
            if (!isAdvanced && !prefs.hasFeature(CertificateOptions.Feature.CONCURRENCY)) {
                removeHeader(target, R.string.pref_title_simultaneous_checks);
            }

            if (!securityEnabled) {
                removeHeader(target, R.string.pref_header_security);
            }
            if (AppLinks.isSubsystemForAndroid) {
                removeHeader(target, R.string.pref_header_notifications);
            }
        }
    }

    /**
     * Removes only the first header with that title resource and does nothing when none matches.
     */
    private void removeHeader(List<Header> target, int titleRes) {
        for (int i = 0; i < target.size(); i++) {
            final Header h = target.get(i);
            if (h.titleRes == titleRes) {
                target.remove(i);
                break;
            }
        }
    }

    /**
     * Looks the key up anywhere but removes it from the root screen only; a missing key is
     * ignored.
     */
    private void removePreferenceByKey(String key) {
        final PreferenceScreen screen = getPreferenceScreen();
        final Preference pref = findPreference(key);
        if (pref != null) {
            screen.removePreference(pref);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout flag, settings, language and theme must be ready before super.onCreate, which
        // builds headers and asks onIsMultiPane.
        simplePreferences = !isLargeScreen(this);
        prefs = AppSettings.getInstance(this);
        prefs.applySavedLanguage(this);
        ToolbarActivity.applyTheme(this, prefs);
        advancedMode = prefs.isAdvancedEnabled();
        // The security section appears in advanced mode, when a master password is enabled, or
        // when UsageTracker.isVersionBefore156 reports true.
        securityEnabled = advancedMode || prefs.isMasterPasswordEnabled() || UsageTracker.getInstance(this).isVersionBefore156();
        try {
            // A failure here is logged and swallowed so the settings screen still opens.
            prefs.ensureDefaultRingtone();
        } catch (Throwable ex) {
            Logger2.logError(895223892L, "initial-ringtone", ex);
        }

        boolean recreate = false;
        // If the layout changed since the state was saved, for example saved as single list but
        // now xlarge, the saved state is dropped so fragment state from the other layout is not
        // restored.
        if (savedInstanceState != null) {
            final boolean wasSimplePreferences = savedInstanceState.getBoolean("IS_SIMPLE_PREFERENCES", this.simplePreferences);
            recreate = this.simplePreferences != wasSimplePreferences;
        }
        super.onCreate(recreate ? null : savedInstanceState);

        setTitle(R.string.title_activity_settings);

        instance = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Unbinds the connection made in onPostCreate; instance is cleared only if a newer
        // activity has not already replaced it.
        super.onDestroy();
        unbindService(checkerConnection);
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        return !simplePreferences;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through onBackPressed so the result is saved the same way.
        if (item.getItemId() == R.id.menu_help) {
            HelpActivity.startHelp(this, "settings");
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Preferences are added after super.onPostCreate, and the service is bound afterwards so
        // its connection callback can find the master password checkbox.
        addAllPreferences();
        CheckerService.startAndBind(this, checkerConnection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        instance = this;

        final Context ctxt = getApplicationContext();
        final Preference dozePref = findPreference("pref_doze_whitelisted");
        // Resyncs the doze checkbox with the system after a possible visit to the battery screens.
        refreshBatteryPref(ctxt, dozePref);
        // In the header layout these keys are absent from the activity's screen, so both arguments
        // are null and the call returns at once.
        bindNotificationChannelPrefs((OreoRingtonePreference) findPreference("notifications_new_message_ringtone"),
                (CheckBoxPreference) findPreference("notifications_new_message_vibrate"));

        final int frequency = pendingFrequency;
        // The value is read now; because onStop clears the field, returning to the screen later
        // does not repeat the selection.
        if (frequency != 0) {
            scheduleFrequencySelection(frequency);
        }
    }

    private void scheduleFrequencySelection(final int frequency) {
        // The lambda captures the code read at resume and runs 1500 ms later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> selectInitialPreference(frequency), 1500);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to detect a layout change across recreation.
        outState.putBoolean("IS_SIMPLE_PREFERENCES", simplePreferences);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the pending selection so it applies to one visible session only.
        pendingFrequency = 0;
    }

    @Override
    public void showBreadCrumbs(CharSequence title, CharSequence shortTitle) {
        // Breadcrumbs are not shown with the night theme.
        if (prefs.isNightTheme()) {
            return;
        }
        super.showBreadCrumbs(title, shortTitle);
    }

    /**
     * Ignores the context and returns the flag fixed in onCreate.
     */
    private boolean isSimplePreferences(Context context) {
        return simplePreferences;
    }

    private void saveResult() {
        // 1 equals Activity.RESULT_FIRST_USER and 0 equals RESULT_CANCELED, so callers can tell
        // whether language or theme changed.
        final int result = resultChanged ? 1 : 0;
        setResult(result);
    }

    /**
     * Adding an empty category and then inflating XML appends the new items after the heading as
     * top-level siblings, which places them under it visually; the same pattern builds every
     * section of the single list.
     */
    private void addGetMorePreferences() {
        final PreferenceCategory advancedPrefs = new PreferenceCategory(this);
        advancedPrefs.setTitle(R.string.pref_header_advanced_mode);
        PreferenceScreen root = getPreferenceScreen();
        root.addPreference(advancedPrefs);
        addPreferencesFromResource(R.xml.pref_get_more);

        final Preference getMore = findPreference("pref_get_more");
        bindGetMoreClick(getMore);
    }

    private void saveAdvancedMode(boolean isAdvanced) {
        prefs.setAdvancedEnabled(isAdvanced);
        recreateActivity();
    }

    /**
     * The frequency lists come from pref_data_sync, which addAllPreferences inflates earlier, so
     * this method must run after that section exists.
     */
    private void addAdvancedPreferences() {
        final boolean isPro = prefs.isProUnlocked();
        final ListPreference freqWifiPref = (ListPreference) findPreference("default_wifi_frequency");
        final ListPreference freqMobilePref = (ListPreference) findPreference("default_mobile_frequency");
        // The advanced section is added when advanced mode is on or pro is unlocked; otherwise
        // either short frequencies are removed (experimental feature) or the get-more section is
        // added and frequency options set up.
        if (advancedMode || isPro) {
            final PreferenceCategory advancedPrefs = new PreferenceCategory(this);
            advancedPrefs.setTitle(R.string.pref_header_advanced_mode);
            final PreferenceScreen root = getPreferenceScreen();
            root.addPreference(advancedPrefs);
            addPreferencesFromResource(R.xml.pref_advanced);
            final CheckBoxPreference a = (CheckBoxPreference) findPreference("pref_advanced_enabled");
            // Without pro the checkbox shows unchecked whatever is stored.
            if (!isPro) {
                a.setChecked(false);
            }
            a.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Pro is checked again at change time; without it, turning the box on launches
                    // AppLinks.launchXp and unchecks it, while with pro the value is saved and the
                    // activity recreated.
                    if (!prefs.isProUnlocked()) {
                        final boolean checked = (Boolean) newValue;
                        if (checked) {
                            AppLinks.launchXp(SettingsActivity.this, "settings", false);
                            a.setChecked(false);
                        }
                    } else {
                        saveAdvancedMode((Boolean) newValue);
                    }
                    return true;
                }
            });
            if (prefs.isWebhookAvailable()) {
                addPreferencesFromResource(R.xml.pref_integrations);
                final Preference pref = root.findPreference("pref_webhooks_enabled");
                bindWebhookToggle(pref);
            }
            // The misc category with theme and frequency titles appears only in advanced mode; the
            // theme listener is bound before its summary so the summary listener wraps it.
            if (advancedMode) {
                final PreferenceCategory miscPrefs = new PreferenceCategory(this);
                miscPrefs.setTitle(R.string.pref_header_misc);
                root.addPreference(miscPrefs);
                addPreferencesFromResource(R.xml.pref_misc);
                Preference themePref = findPreference("pref_theme");
                bindThemePreference(themePref);
                bindPreferenceSummary(themePref);

                final String wifi = getString(R.string.settings_freq_wifi_title);
                final String mobile = getString(R.string.settings_freq_mobile_title);
                TrackerSettingsActivity.setupFrequencyPref(this, wifi, freqWifiPref);
                TrackerSettingsActivity.setupFrequencyPref(this, mobile, freqMobilePref);
                bindPreferenceSummary(freqWifiPref);
                bindPreferenceSummary(freqMobilePref);
            }
        } else {
            if (prefs.isExperimentalFeature()) {
                TrackerSettingsActivity.removeShortFrequencies(freqWifiPref, freqMobilePref);
            } else {
                addGetMorePreferences();
                TrackerSettingsActivity.setupFrequencyOptions(this, freqWifiPref, freqMobilePref);
            }
        }
    }

    /**
     * Both listeners delegate to securityController, which is assigned when CheckerService
     * connects.
     */
    private void bindMasterPasswordPrefs(CheckBoxPreference enabled, Preference change) {
        enabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final boolean isEnabled = (Boolean) newValue;
                // The controller receives the checkbox and the requested state so its dialog can
                // settle the final checked value.
                securityController.showSetPasswordDialog((CheckBoxPreference) preference, isEnabled, null);
                return true;
            }
        });
        change.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                securityController.showChangePasswordDialog(null);
                return true;
            }
        });
    }

    /**
     * Works only in the single-list layout. Sections are appended in a fixed order (general, data
     * sync, optional concurrency, notifications, optional advanced notifications, history,
     * optional security, advanced or get-more) because each inflated resource lands at the end of
     * the screen; summaries are bound last.
     */
    private void addAllPreferences() {
        if (!isSimplePreferences(this)) {
            return;
        }
        instance = this;
        addPreferencesFromResource(R.xml.pref_general);
        final PreferenceScreen root = getPreferenceScreen();

        bindServicePreference(this, root);
        bindPersistentNotification(this, root);
        final PreferenceScreen screen = getPreferenceScreen();
        final Preference dozePref = findPreference("pref_doze_whitelisted");
        // Runs after the general resource is inflated, since the doze checkbox comes from it.
        removeBatteryPrefIfExempt(dozePref, screen);

        final PreferenceCategory dataSyncPrefs = new PreferenceCategory(this);
        dataSyncPrefs.setTitle(R.string.pref_header_data_sync);
        root.addPreference(dataSyncPrefs);
        addPreferencesFromResource(R.xml.pref_data_sync);

        if (advancedMode || prefs.hasFeature(CertificateOptions.Feature.CONCURRENCY)) {
            final PreferenceCategory concurrencyPrefs = new PreferenceCategory(this);
            concurrencyPrefs.setTitle(R.string.pref_title_simultaneous_checks);
            root.addPreference(concurrencyPrefs);
            addPreferencesFromResource(R.xml.pref_concurrency);
            final Preference concurrency = root.findPreference("simultaneous_checks");
            if (concurrency != null) {
                bindPreferenceSummary(concurrency);
            }
        }

        final PreferenceCategory notificationPrefs = new PreferenceCategory(this);
        notificationPrefs.setTitle(R.string.pref_header_notifications);
        root.addPreference(notificationPrefs);
        addPreferencesFromResource(R.xml.pref_notification);
        // On API 26 and later channels replace the LED toggle and persistent notification; the
        // persistent one is removed only after it was bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            removePreferenceByKey("pref_led_enabled");
            removePreferenceByKey("pref_persistent_notification");
        }

        if (advancedMode) {
            addPreferencesFromResource(R.xml.pref_notification_advanced);
            // The LED color list is removed on API 26 and later, otherwise its summary and warning
            // listener are bound.
            final Preference color = findPreference("pref_led_color");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                root.removePreference(color);
            } else {
                bindPreferenceSummary(color);
            }
        }

        final PreferenceCategory historyPrefs = new PreferenceCategory(this);
        historyPrefs.setTitle(R.string.pref_header_retention);
        root.addPreference(historyPrefs);
        addPreferencesFromResource(R.xml.pref_history);

        if (advancedMode || securityEnabled) {
            final PreferenceCategory securityPrefs = new PreferenceCategory(this);
            securityPrefs.setTitle(R.string.pref_header_security);
            root.addPreference(securityPrefs);
            addPreferencesFromResource(R.xml.pref_security);
            final CheckBoxPreference enabled = (CheckBoxPreference) findPreference("pref_masterpassword_enabled");
            final Preference change = findPreference("pref_masterpassword_change");
            bindMasterPasswordPrefs(enabled, change);
        }

        // Needs the frequency lists inflated with the data sync section above.
        addAdvancedPreferences();

        bindPreferenceSummary(findPreference("pref_language"));

        // pref_service already has the listener from bindServicePreference, so this wraps it
        // rather than replacing it.
        bindPreferenceSummary(findPreference("pref_service"));
        bindPreferenceSummary(findPreference("pref_history_rentention"));
    }

    /**
     * Header-layout page holding only the get-more entry.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GetMorePreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_get_more);
            bindGetMoreClick(findPreference("pref_get_more"));
        }
    }

    /**
     * Header-layout page for theme and, when available, webhook settings.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MiscPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_misc);
            Preference themePref = findPreference("pref_theme");
            bindThemePreference(themePref);
            bindPreferenceSummary(themePref);
            final AppSettings settings = AppSettings.getInstance(getActivity());
            if (settings.isWebhookAvailable()) {
                addPreferencesFromResource(R.xml.pref_integrations);
                final Preference pref = findPreference("pref_webhooks_enabled");
                bindWebhookToggle(pref);
            }
        }
    }

    /**
     * Header-layout page for the master password; it reaches the activity's controller through
     * instance.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SecurityPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_security);
            final CheckBoxPreference enabled = (CheckBoxPreference) findPreference("pref_masterpassword_enabled");
            final Preference change = findPreference("pref_masterpassword_change");
            instance.bindMasterPasswordPrefs(enabled, change);
        }
    }

    /**
     * Header-layout page for the advanced toggle, with the same pro check as the single-list
     * version.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AdvancedModePreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_advanced);
            final CheckBoxPreference a = (CheckBoxPreference) findPreference("pref_advanced_enabled");
            final AppSettings prefs = AppSettings.getInstance(getActivity());
            if (!prefs.isProUnlocked()) {
                a.setChecked(false);
            }
            a.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final Activity activity = getActivity();
                    final AppSettings prefs = AppSettings.getInstance(activity);
                    if (!prefs.isProUnlocked()) {
                        final boolean checked = (Boolean) newValue;
                        if (checked) {
                            AppLinks.launchXp(activity, "settings", false);
                            a.setChecked(false);
                        }
                    } else {
                        prefs.setAdvancedEnabled((Boolean) newValue);
                        // The static recreateActivity rebuilds the hosting activity through
                        // instance.
                        recreateActivity();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Header-layout page for history retention with its summary bound.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class RetentionPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_history);
            bindPreferenceSummary(findPreference("pref_history_rentention"));
        }
    }

    /**
     * Header-layout page for the simultaneous checks setting.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ConcurrencyPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_concurrency);
            final Preference concurrency = findPreference("simultaneous_checks");
            bindPreferenceSummary(concurrency);
        }
    }

    /**
     * Header-layout page for check frequencies; outside advanced mode the concurrency entries are
     * taken off this page when present.
     */
    public static class DataSyncPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data_sync);
            final AppSettings settings = AppSettings.getInstance(getActivity());
            final boolean isAdvanced = settings.isAdvancedEnabled();
            final ListPreference freqWifiPref = (ListPreference) findPreference("default_wifi_frequency");
            final ListPreference freqMobilePref = (ListPreference) findPreference("default_mobile_frequency");
            // Mirrors the non-pro branch of addAdvancedPreferences without the get-more section.
            if (settings.isExperimentalFeature()) {
                TrackerSettingsActivity.removeShortFrequencies(freqWifiPref, freqMobilePref);
            } else {
                TrackerSettingsActivity.setupFrequencyOptions(getActivity(), freqWifiPref, freqMobilePref);
            }
            final PreferenceScreen root = getPreferenceScreen();
            final Preference concurrency = root.findPreference("simultaneous_checks");

            if (isAdvanced) {
                final String wifi = getString(R.string.settings_freq_wifi_title);
                final String mobile = getString(R.string.settings_freq_mobile_title);
                TrackerSettingsActivity.setupFrequencyPref(getActivity(), wifi, freqWifiPref);
                TrackerSettingsActivity.setupFrequencyPref(getActivity(), mobile, freqMobilePref);
                if (concurrency != null) {
                    bindPreferenceSummary(concurrency);
                }
            } else {
                if (concurrency != null) {
                    root.removePreference(concurrency);
                }
                final Preference mobile = findPreference("simultaneous_checks_mobile");
                if (mobile != null) {
                    root.removePreference(mobile);
                }
                final Preference same = findPreference("simultaneous_checks_same_host");
                if (same != null) {
                    root.removePreference(same);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Waits 1500 ms and then opens the requested frequency list.
            new Handler(Looper.getMainLooper()).postDelayed(() -> selectFrequencyPreference(), 1500);
        }

        // opens the frequency list that was requested when the settings were started
        private void selectFrequencyPreference() {
            final PreferenceScreen root;
            final String key;
            // Reads the static code at run time: 2 picks wifi, 3 mobile, and any other value does
            // nothing.
            if (pendingFrequency == 2) {
                root = getPreferenceScreen();
                key = "default_wifi_frequency";
            } else {
                if (pendingFrequency != 3) {
                    return;
                }
                root = getPreferenceScreen();
                key = "default_mobile_frequency";
            }
            // If the key is missing, indexOfPreference yields 0 and the first item is tapped.
            root.onItemClick(null, null, indexOfPreference(root, key), 0);
        }
    }

    /**
     * Header-layout page for notifications; on API 26 and later the LED toggle and color list are
     * removed.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final boolean isAdvanced = AppSettings.getInstance(getActivity()).isAdvancedEnabled();
            addPreferencesFromResource(R.xml.pref_notification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Preference preference = findPreference("pref_led_enabled");
                if (preference != null) {
                    getPreferenceScreen().removePreference(preference);
                }
            }
            if (isAdvanced) {
                addPreferencesFromResource(R.xml.pref_notification_advanced);
                Preference color = findPreference("pref_led_color");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getPreferenceScreen().removePreference(color);
                } else {
                    bindPreferenceSummary(color);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Binds the channel-backed sound and vibrate entries of this page on every resume
            // through the activity's method.
            instance.bindNotificationChannelPrefs((OreoRingtonePreference) findPreference("notifications_new_message_ringtone"),
                    (CheckBoxPreference) findPreference("notifications_new_message_vibrate"));
        }
    }

    /**
     * This fragment shows general preferences only. It is used when the activity is showing a two-pane settings UI.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            PreferenceScreen root = getPreferenceScreen();
            final Preference dozePref = findPreference("pref_doze_whitelisted");
            // Same steps as the start of addAllPreferences; the persistent notification is bound
            // before its API 26 removal.
            removeBatteryPrefIfExempt(dozePref, root);
            bindServicePreference(getActivity(), root);
            bindPersistentNotification(getActivity(), root);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                root.removePreference(findPreference("pref_persistent_notification"));
            }
            bindPreferenceSummary(findPreference("pref_language"));
            bindPreferenceSummary(findPreference("pref_service"));
        }

        @Override
        public void onResume() {
            super.onResume();
            // Only code 1 concerns this page; it opens the service choice 1500 ms after resume.
            if (pendingFrequency == 1) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> selectServicePreference(), 1500);
            }
        }

        private void selectServicePreference() {
            final PreferenceScreen root = getPreferenceScreen();
            // Falls back to index 0 when pref_service is absent.
            final int serviceIndex = indexOfPreference(root, "pref_service");
            root.onItemClick(null, null, serviceIndex, 0);
        }

    }
}
