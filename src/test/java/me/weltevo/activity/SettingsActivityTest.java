package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.support.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void freshSettings() {
        AppSettings.instance = null;
        MainScreenTest.bindable(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** Taps a row of the settings list as the user does. */
    static void tap(PreferenceScreen screen, Preference pref) {
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == pref) {
                screen.onItemClick(null, null, i, 0);
                shadowOf(Looper.getMainLooper()).idle(); // the dialog is shown and laid out
                return;
            }
        }
        throw new AssertionError("no row " + pref.getKey());
    }

    @Test
    public void aRetentionPickedInTheListReachesAppSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference retention = (ListPreference) activity.findPreference("pref_history_rentention");
        assertEquals("2 weeks", retention.getSummary());

        tap(activity.getPreferenceScreen(), retention);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle(); // the list dialog saves the pick when it is dismissed

        assertEquals(30, AppSettings.getInstance(activity).getHistoryRetentionDays());
        assertEquals("1 month", retention.getSummary());
    }

    @Test
    public void turningTheServiceOffDisablesItAndTurningItOnRestoresTheMode() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppSettings settings = AppSettings.getInstance(activity);
        ListPreference service = (ListPreference) activity.findPreference("pref_service");

        tap(activity.getPreferenceScreen(), service);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle(); // the list dialog saves the pick when it is dismissed
        assertEquals(0, settings.getServiceMode());
        assertEquals("general settings", settings.getPrefs().getString("pref_service_off", null));

        tap(activity.getPreferenceScreen(), service);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle(); // the list dialog saves the pick when it is dismissed
        assertEquals(1, settings.getServiceMode());
        assertEquals(null, settings.getPrefs().getString("pref_service_off", null));
    }
}
