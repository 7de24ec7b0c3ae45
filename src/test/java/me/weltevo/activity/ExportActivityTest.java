package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import app.archive.AlertArchive;
import app.support.AppSettings;
import me.weltevo.R;
import me.weltevo.jobs.Job;
import me.weltevo.service.CheckerService;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    @Before
    public void freshSettings() {
        AppSettings.instance = null;
    }

    @Test
    public void sharingWritesAPasswordArchiveThatReadsBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CheckerService service = Robolectric.buildService(CheckerService.class).create().get();
        Job job = new Job(-1, "http://127.0.0.1/news", "#main");
        job.setGuid(UUID.randomUUID());
        job.setLastCheckResult(Job.CheckResult.New);
        service.addJob(job, null, Collections.emptyList(), null);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CheckerService.class), service.onBind(null));

        // As the main screen's "export all" starts it.
        Activity from = Robolectric.buildActivity(Activity.class).create().get();
        ExportActivity.launch(from);
        Intent start = shadowOf(from).getNextStartedActivity();
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        ((RadioButton) activity.findViewById(R.id.export_versions_all)).setChecked(true);
        ((EditText) activity.findViewById(R.id.export_password)).setText("s3cret");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.findViewById(R.id.export_button_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        File[] archives = service.getExportDirectory().listFiles((dir, name) -> name.endsWith(".webalerts"));
        assertEquals(1, archives.length);
        AlertArchive archive = new AlertArchive(archives[0]);
        assertTrue(archive.isLocked());
        archive.unlock("s3cret".toCharArray());
        archive.load();
        assertEquals(1, archive.getJobs().size());
        assertEquals("http://127.0.0.1/news", archive.getJobs().get(0).getAddress());
        assertEquals(job.getGuid(), archive.getJobs().get(0).getGuid());
    }
}
