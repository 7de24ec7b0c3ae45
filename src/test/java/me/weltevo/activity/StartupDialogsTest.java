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

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.keystore.KeyStoreImpl;
import app.support.AppSettings;
import app.support.UsageTracker;
import app.util.AppConfig;
import me.weltevo.R;
import me.weltevo.jobs.AppState;
import me.weltevo.service.CheckerService;
import updates.UpdateServer;

/** The dialogs and banners that the main screen shows when it starts. */
@RunWith(RobolectricTestRunner.class)
public class StartupDialogsTest {

    Application app;
    AppSettings settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppSettings.instance = null;
        settings = AppSettings.getInstance(app);
        CheckerService.pendingState = null;
        UsageTracker.instance = null;
        AppState.clearInstance();
    }

    @After
    public void reset() {
        AppSettings.instance = null;
        UsageTracker.instance = null;
        AppConfig.putString("rmsg", "");
    }

    JobsActivity open() throws Exception {
        bindable(app);
        JobsActivity screen = Robolectric.buildActivity(JobsActivity.class, new Intent(app, JobsActivity.class)).setup().get();
        settle();
        return screen;
    }

    void termsSigned() {
        UsageTracker.getInstance(app).markTermsSigned();
    }

    String title(AlertDialog dialog) {
        TextView title = dialog.findViewById(getTitleId());
        return title == null ? null : title.getText().toString();
    }

    int getTitleId() {
        return app.getResources().getIdentifier("alertTitle", "id", "android");
    }

    @Test
    public void theFirstStartAsksForTheTermsAndAcceptingThemGoesOnToTheUpdateOfferOfTheServer() throws Exception {
        UpdateServer server = new UpdateServer();
        server.setLatest(172, "http://127.0.0.1:9/app.apk");
        settings.getPrefs().edit().putString("update_url", server.getUrl()).commit();
        MainApplication main = (MainApplication) app;
        main.onCreate(); // the app's start, now with the setting
        assertTrue(CheckNowTest.waitFor(() -> main.getUpdater().isDue()));
        server.stop();
        JobsActivity screen = open();

        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.eula_title), title(terms));
        assertFalse(terms.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) terms.findViewById(R.id.dialog_terms_toc)).setChecked(true);
        ((CheckBox) terms.findViewById(R.id.dialog_terms_privacy)).setChecked(true);
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertFalse(TermsDialog_shouldShow());
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.update_available_title), title(update));
        assertFalse(screen.isFinishing());
    }

    boolean TermsDialog_shouldShow() {
        return me.weltevo.android.TermsDialog.shouldShow(app);
    }

    @Test
    public void decliningTheTermsClosesTheScreen() throws Exception {
        JobsActivity screen = open();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        terms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUpgradeFromAnOldVersionShowsTheLanguageDialog() throws Exception {
        termsSigned();
        settings.getPrefs().edit().putInt("lkv_main", 30).commit();
        JobsActivity screen = open();

        AlertDialog language = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(language.isShowing());
        assertNotNull(language.getListView());
        assertTrue(screen.dialogs.contains(language));
    }

    @Test
    public void choosingDeutschInTheLanguageDialogShowsTheMainScreenInGerman() throws Exception {
        termsSigned();
        settings.getPrefs().edit().putInt("lkv_main", 30).commit();
        JobsActivity screen = open();

        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        settle();
        assertTrue(screen.isFinishing());
        JobsActivity german = Robolectric.buildActivity(JobsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("Neuer Alarm", ((TextView) german.findViewById(R.id.jobs_newJobButton)).getText().toString());
    }

    @Test
    public void aMasterPasswordAsksToUnlockAtStartAndTheRightOneUnlocks() throws Exception {
        termsSigned();
        KeyStoreImpl safe = new KeyStoreImpl(new File(app.getFilesDir(), "safe"));
        safe.load();
        safe.save(null, "secret".getBytes(StandardCharsets.UTF_8));
        JobsActivity screen = open();

        AlertDialog unlock = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.newpassword_title_unlock), title(unlock));
        assertFalse(screen.checkerService.getKeyStore().isUnlocked());
        ((TextView) unlock.findViewById(R.id.password_current)).setText("secret");
        unlock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(screen.checkerService.getKeyStore().isUnlocked());
    }

    @Test
    public void theContextMenuIntroShowsAfterTheFirstTrackerIsAdded() throws Exception {
        termsSigned();
        JobsActivity screen = open();
        screen.findViewById(R.id.jobs_newJobButton).performClick();
        Intent record = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());

        AppState state = AppState.getOrCreateInstance();
        state.setJobName("http://127.0.0.1:9/prices");
        state.setUrl("#main");
        state.setMacros(new ArrayList<>());
        state.setTitle("<html><body><div id=\"main\">42</div></body></html>");
        shadowOf(screen).receiveResult(record, Activity.RESULT_OK, new Intent());
        settle();

        assertTrue(CheckNowTest.waitFor(() -> screen.jobAdapter.getCount() == 1));
        AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        assertEquals(screen.getString(R.string.jobs_contextmenu_introduction_title), title(intro));
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(intro.isShowing());
    }

    @Test
    public void healthBannersTellOfBatteryOptimisationAndOfARemoteMessage() throws Exception {
        termsSigned();
        store(database(app), "http://127.0.0.1:9/prices", "Prices");
        UsageTracker.getInstance(app).recordTrackerCreated();
        JobsActivity screen = open();

        TextView banner = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(screen.getString(R.string.jobs_background_battery_optimized), banner.getText().toString());
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(screen).getNextStartedActivity().getAction());

        shadowOf((android.os.PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        AppConfig.putString("rmsg", "{\"msg\":\"Try the new list\",\"url\":\"http://127.0.0.1:9/news\"}");
        JobsActivity again = open();
        TextView message = again.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Try the new list", message.getText().toString());
    }
}
