package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.support.AppSettings;
import me.weltevo.R;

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

    @Test
    public void theBarShowsTheTitleWithUpAndItsHelpItemOpensHelpAtSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the bar fills its menu
        ViewGroup content = activity.findViewById(android.R.id.content);
        Toolbar bar = (Toolbar) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.title_activity_settings), bar.getTitle().toString());
        assertNotNull(bar.getNavigationIcon());

        assertTrue(bar.getMenu().performIdentifierAction(R.id.menu_help, 0));
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("settings", HelpActivity.helpTarget);
    }
}
