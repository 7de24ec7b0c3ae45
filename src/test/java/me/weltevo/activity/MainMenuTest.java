package me.weltevo.activity;

import static me.weltevo.activity.MainScreenTest.bindable;
import static me.weltevo.activity.MainScreenTest.database;
import static me.weltevo.activity.MainScreenTest.settle;
import static me.weltevo.activity.MainScreenTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.support.AppSettings;
import me.weltevo.R;
import me.weltevo.jobs.Job;

/** The service switch and status line in the toolbar; the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    Application app;
    AppSettings settings;
    Job prices;
    JobsActivity screen;

    @Before
    public void openScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppSettings.instance = null;
        settings = AppSettings.getInstance(app);
        prices = store(database(app), "http://127.0.0.1:9/prices", "Prices");
        bindable(app);
        screen = Robolectric.buildActivity(JobsActivity.class, new Intent(app, JobsActivity.class)).setup().get();
        settle();
    }

    @After
    public void reset() {
        AppSettings.instance = null;
    }

    String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void theToolbarSwitchTurnsTheServiceOffAndOnAndTheStatusLineLeadsIntoSettings() throws Exception {
        TextView status = screen.findViewById(R.id.toolbar_subtitle);
        assertTrue(screen.appSwitch.isChecked());

        screen.appSwitch.setChecked(false);
        settle();
        assertEquals("0", settings.getPrefs().getString("pref_service", null));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(screen.getString(R.string.service_disabled_small), status.getText().toString());

        screen.appSwitch.setChecked(true);
        settle();
        assertEquals("3", settings.getPrefs().getString("pref_service", null));

        // Wi-Fi checks turned off: the status line says so and its quick fix opens the settings
        settings.getPrefs().edit().putString("pref_service", "2").commit();
        screen.getMainApp().broadcastPreferencesUpdated();
        settle();
        assertEquals(screen.getString(R.string.service_disabled_wifi), status.getText().toString());
        status.performClick();
        Intent fix = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), className(fix));
    }

    @Test
    public void helpOpensTheShippedHelpPageWithEveryTopicTheScreensAskFor() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.menu_help);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        String url = shadowOf(help.webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/help/en/index.html", url);

        String page = new String(help.getAssets().open("help/en/index.html").readAllBytes(), "UTF-8");
        assertTrue(page.contains("function ely(target)"));
        assertTrue(page.contains("alert(\"help loaded "));
        for (String topic : new String[] { "jobs", "recorder", "select", "filters", "conditions", "alert_settings",
                "diff", "result_codes", "import", "export", "settings" })
            assertTrue(topic, page.contains("id=\"" + topic + "\""));
    }

    @Test
    public void eachOptionsMenuItemOpensItsScreen() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), className(shadowOf(screen).getNextStartedActivityForResult().intent));
        shadowOf(screen).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), className(shadowOf(screen).getNextStartedActivity()));
        shadowOf(screen).clickMenuItem(R.id.menu_help);
        assertEquals(HelpActivity.class.getName(), className(shadowOf(screen).getNextStartedActivity()));
        shadowOf(screen).clickMenuItem(R.id.action_rate_app);
        assertEquals("market", shadowOf(screen).getNextStartedActivity().getData().getScheme());
        shadowOf(screen).clickMenuItem(R.id.action_share_app);
        Intent share = shadowOf(screen).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(share.getAction()))
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(screen.getString(R.string.app_name)));
        // export all is locked for an unpaid user: it leads to the upgrade offer, not the export
        shadowOf(screen).clickMenuItem(R.id.action_export_all);
        Intent upsell = shadowOf(screen).getNextStartedActivity();
        assertTrue(upsell.getDataString().contains("me.weltevo.xp"));
    }

    @Test
    public void theListOptionsShowNextCheckTimesAndDisabledTrackers() throws Exception {
        // paid and advanced mode set by the test alone
        settings.getPrefs().edit().putBoolean("xp_pro", true).putBoolean("pref_advanced_enabled", true).commit();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        Menu options = menu.findItem(R.id.jobs_list_options).getSubMenu();

        ((MenuItemImpl) options.findItem(R.id.list_option_next_check)).invoke();
        assertTrue(settings.isShowNextCheckTimeEnabled());
        assertTrue(screen.jobAdapter.showNextCheck);

        ((MenuItemImpl) options.findItem(R.id.list_option_disabled_alerts)).invoke();
        assertFalse(settings.isShowDisabled());
        assertFalse(screen.jobAdapter.showDeactivated);
    }
}
