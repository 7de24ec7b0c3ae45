package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.features.CertificateOptions;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppSettings.instance = null;
    }

    @Test
    public void settingsSurviveARestartEncrypted() {
        AppSettings settings = AppSettings.getInstance(context);
        settings.setWifiFrequency(900);
        settings.setLanguage("en");
        settings.disableService("test");
        // Only the encrypted copy is left to read from.
        SharedPreferences raw = PreferenceManager.getDefaultSharedPreferences(context);
        raw.edit().remove("default_wifi_frequency").remove("pref_language").remove("pref_service").commit();

        // A new process: a fresh settings object over the same stored preferences.
        AppSettings.instance = null;
        AppSettings again = AppSettings.getInstance(context);
        assertEquals(900, again.getWifiFrequency());
        assertEquals("en", again.getLanguage2());
        assertEquals(0, again.getServiceMode());
        assertFalse(raw.getAll().containsValue("900"));

        // A cleared store reads as cleared, not as the values read before.
        again.getPrefs().edit().clear().commit();
        assertEquals(10800, again.getWifiFrequency());
    }

    @Test
    public void migratesFromAnOlderSavedVersion() {
        AppSettings settings = AppSettings.getInstance(context);
        settings.getPrefs().edit().putInt("last_app_version", 140)
                .putBoolean("simultaneous_checks_wifi_only", true).commit();

        assertEquals(Integer.valueOf(140), settings.migrateSettings());
        assertFalse(settings.getPrefs().getBoolean("simultaneous_checks_mobile", true));
        assertFalse(settings.getPrefs().contains("simultaneous_checks_wifi_only"));
        // Migrated once: the next start finds the current version.
        assertNull(settings.migrateSettings());
    }

    @Test
    public void proFeaturesAreLockedForAnUnpaidUser() {
        AppSettings settings = AppSettings.getInstance(context);
        settings.getHelper().checkAndSendRequest(context);
        settings.setAdvancedEnabled(true);
        settings.getPrefs().edit().putString("simultaneous_checks", "3")
                .putBoolean("pref_quite_time_enabled", true).commit();

        assertFalse(settings.isProUnlocked());
        assertFalse(settings.isAdvancedEnabled());
        assertEquals(1, settings.getSimultaneousChecks());
        assertFalse(settings.getQuietTime().isTimeEnabled());
        assertFalse(settings.isShortcutAllowed());
        assertFalse(settings.hasFeature(CertificateOptions.Feature.WEBHOOK));
        assertFalse(settings.applyProLimits());
    }
}
