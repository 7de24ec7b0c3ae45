package me.weltevo.activity;

import static me.weltevo.activity.CheckNowTest.longPressAndPick;
import static me.weltevo.activity.MainScreenTest.bindable;
import static me.weltevo.activity.MainScreenTest.database;
import static me.weltevo.activity.MainScreenTest.settle;
import static me.weltevo.activity.MainScreenTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.db.DatabaseHelper;
import app.features.CertificateOptions;
import app.support.AppSettings;
import me.weltevo.R;
import me.weltevo.jobs.Job;

/** Reorder, remove, recycle bin; the long-press menu of a tracker. */
@RunWith(RobolectricTestRunner.class)
public class TrackerListEditTest {

    Application app;
    DatabaseHelper db;
    Job prices, news;
    JobsActivity screen;

    @Before
    public void openScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The test unlocks the recycle bin, duplicate and the enable switch (features, not paid).
        AppSettings.instance = null;
        AppSettings.getInstance(app).getPrefs().edit().putLong("ft",
                (1L << CertificateOptions.Feature.TRASH.ordinal())
                | (1L << CertificateOptions.Feature.DUPLICATE_ALERTS.ordinal())
                | (1L << CertificateOptions.Feature.CONTEXT_ENABLE_TOGGLE.ordinal())).commit();
        db = database(app);
        prices = store(db, "http://127.0.0.1:9/prices", "Prices");
        news = store(db, "http://127.0.0.1:9/news", "News");
        bindable(app);
        screen = Robolectric.buildActivity(JobsActivity.class, new Intent(app, JobsActivity.class)).setup().get();
        settle();
    }

    @After
    public void reset() {
        AppSettings.instance = null;
    }

    Job row(int position) {
        return (Job) screen.jobListView.getItemAtPosition(position);
    }

    @Test
    public void draggingATrackerUpStoresTheNewOrder() throws Exception {
        screen.jobListView.moveItem(1, 0);
        settle();

        assertEquals("News", row(0).getName());
        assertTrue(db.getJobStore().getJob(news.getId()).getOrdinal() < db.getJobStore().getJob(prices.getId()).getOrdinal());
    }

    @Test
    public void swipingATrackerAwayMovesItToTheBinAndUndoBringsItBack() throws Exception {
        screen.jobListView.removeItem(0);
        settle();
        assertEquals(1, screen.jobListView.getAdapter().getCount());
        assertEquals("Prices", screen.checkerService.getFinishedJobs().get(0).getName());

        // the Undo snackbar is the latest one shown on the screen's root
        com.google.android.material.snackbar.Snackbar.SnackbarLayout bar = findSnackbar();
        bar.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        settle();
        assertTrue(screen.checkerService.getFinishedJobs().isEmpty());
        assertEquals(2, screen.jobListView.getAdapter().getCount());
    }

    @Test
    public void theRecycleBinRestoresOneTrackerAndDeletesTheOtherForever() throws Exception {
        screen.checkerService.deleteJob(screen.checkerService.findJobById(prices.getId()));
        screen.checkerService.deleteJob(screen.checkerService.findJobById(news.getId()));
        settle();

        shadowOf(screen).clickMenuItem(R.id.action_recycle_bin);
        AlertDialog bin = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = bin.findViewById(R.id.dialog_selection_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        bin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, screen.checkerService.getFinishedJobs().size());

        shadowOf(screen).clickMenuItem(R.id.action_recycle_bin);
        bin = (AlertDialog) ShadowDialog.getLatestDialog();
        rows = bin.findViewById(R.id.dialog_selection_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        bin.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertTrue(screen.checkerService.getFinishedJobs().isEmpty());
        assertEquals(1, screen.checkerService.getAllJobs().size());
        assertEquals(1, db.getJobStore().getAllJobs().size());
    }

    com.google.android.material.snackbar.Snackbar.SnackbarLayout findSnackbar() {
        android.view.ViewGroup root = screen.findViewById(R.id.jobs_root);
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (root.getChildAt(i) instanceof com.google.android.material.snackbar.Snackbar.SnackbarLayout)
                return (com.google.android.material.snackbar.Snackbar.SnackbarLayout) root.getChildAt(i);
        }
        throw new AssertionError("no snackbar");
    }

    @Test
    public void theLongPressMenuOpensEachScreenOfTheTrackerDuplicatesAndSwitchesItOff() throws Exception {
        longPressAndPick(screen, 0, R.id.jobs_ctx_edit);
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(TrackerSettingsActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(prices.getId(), edit.getIntExtra("job-id", -1));
        TrackerSettingsActivity.loadPrefs(app).edit().putString("tracker_name", "Prices EUR").commit();
        shadowOf(screen).receiveResult(edit, android.app.Activity.RESULT_OK, new Intent().putExtra("job-id", prices.getId()));
        settle();
        assertEquals("Prices EUR", db.getJobStore().getJob(prices.getId()).getName());

        longPressAndPick(screen, 0, R.id.jobs_ctx_cache);
        Intent cache = shadowOf(screen).getNextStartedActivity();
        assertEquals(CacheViewActivity.class.getName(), cache.getComponent().getClassName());
        assertEquals(prices.getId(), cache.getIntExtra("job", -1));

        longPressAndPick(screen, 0, R.id.jobs_ctx_log);
        Intent log = shadowOf(screen).getNextStartedActivity();
        assertEquals(JobLogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals(prices.getId(), log.getIntExtra("jobid", -1));

        longPressAndPick(screen, 0, R.id.jobs_ctx_run_foreground);
        Intent live = shadowOf(screen).getNextStartedActivity();
        assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(prices.getId(), live.getIntExtra("job", -1));

        longPressAndPick(screen, 0, R.id.jobs_ctx_duplicate);
        settle();
        List<Job> all = db.getJobStore().getAllJobs();
        assertEquals(3, all.size());

        CheckNowTest.longPress(screen, 0);
        screen.contextPopup.switchView.setChecked(false);
        settle();
        assertTrue(db.getJobStore().getJob(prices.getId()).getDeactivated());
    }
}
