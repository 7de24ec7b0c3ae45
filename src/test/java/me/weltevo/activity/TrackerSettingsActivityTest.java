package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.db.DatabaseHelper;
import app.keystore.KeyStoreImpl;
import app.support.AppSettings;
import me.weltevo.jobs.Job;

@RunWith(RobolectricTestRunner.class)
public class TrackerSettingsActivityTest {
    Context context;
    DatabaseHelper db;

    @Before
    public void setUp() {
        AppSettings.instance = null;
        context = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(context, new KeyStoreImpl(new File(context.getFilesDir(), "safe")));
        db.initStores();
    }

    @Test
    public void aStoredTrackerOpensAndASwitchedOffRowIsSaved() {
        Job job = new Job(-1, "https://example.com/news", "#main");
        job.setGuid(UUID.randomUUID());
        job.setName("News");
        job.setLastCheckResult(Job.CheckResult.New);
        db.getJobStore().insertJob(job);

        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        TrackerSettingsActivity.launchSettings(list, job, 2);
        Intent started = shadowOf(list).getNextStartedActivity();
        ActivityController<TrackerSettingsActivity> controller = Robolectric.buildActivity(TrackerSettingsActivity.class, started).setup();
        TrackerSettingsActivity screen = controller.get();
        assertEquals("News", screen.findPreference("tracker_name").getSummary());

        SettingsActivityTest.tap(screen.getPreferenceScreen(), screen.findPreference("tracker_enabled"));
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(job.getId(), shadowOf(screen).getResultIntent().getIntExtra("job-id", -1));

        // The list saves the settings of the returned tracker as JobsActivity.SaveJobSettingsTask does.
        Job stored = db.getJobStore().getJob(job.getId());
        assertTrue(TrackerSettingsActivity.applyPrefsToJob(stored, list));
        db.getJobStore().updateJob(stored);
        assertTrue(db.getJobStore().getJob(job.getId()).getDeactivated());
        assertEquals("News", db.getJobStore().getJob(job.getId()).getName());
    }
}
