package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.support.AppSettings;
import app.support.UsageTracker;
import me.weltevo.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Before
    public void freshSettings() {
        AppSettings.instance = null;
        UsageTracker.instance = null;
    }

    /** Picks the menu entry and types the text into the prompt it opens. */
    static void answer(AboutActivity activity, int menuItem, String text) {
        assertTrue(shadowOf(activity).clickMenuItem(menuItem));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.dialog_input_field)).setText(text);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDebugStatementThatIsNoCommandChangesNothing() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        AppSettings settings = AppSettings.getInstance(activity);
        boolean logging = settings.isSchedulerLogging();

        answer(activity, R.id.about_debug_action, "show me the log");

        assertEquals(logging, settings.isSchedulerLogging());
        assertNull(activity.findViewById(R.id.about_main).getBackground());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deletingDataNeedsTheConfirmationWord() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        AppSettings settings = AppSettings.getInstance(activity);
        String guid = UsageTracker.getInstance(activity).getGuid();
        int mode = settings.getServiceMode();
        assertNotEquals(0, mode);

        answer(activity, R.id.about_delete_data, "no thanks");
        assertEquals(mode, settings.getServiceMode());
        assertEquals(guid, UsageTracker.getInstance(activity).getGuid());
        assertFalse(activity.isFinishing());

        answer(activity, R.id.about_delete_data, activity.getString(R.string.data_privacy_confirmation_word));
        assertEquals(0, settings.getServiceMode());
        assertEquals("Delete Data", settings.getPrefs().getString("pref_service_off", null));
        assertNotEquals(guid, UsageTracker.getInstance(activity).getGuid());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licencesShowTheShippedPageThatNamesTheLibraries() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.about_menu_licenses));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("file:///android_asset/licenses.html", shadowOf(browser.webView).getLastLoadedUrl());

        String page = new String(browser.getAssets().open("licenses.html").readAllBytes(), "UTF-8");
        assertTrue(page.contains("jQuery") && page.contains("Jodd") && page.contains("Apache License"));
    }
}
