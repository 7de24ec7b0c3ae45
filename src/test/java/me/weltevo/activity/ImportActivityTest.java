package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.archive.AlertExporter;
import app.db.DatabaseHelper;
import app.db.FilterDatabase;
import app.db.JobDatabase;
import app.db.MacroStore;
import app.db.VersionStore;
import me.weltevo.R;
import me.weltevo.jobs.Job;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

	@Test
	public void aLockedArchiveOpenedInTheAppAsksItsPasswordAndImportsTheTracker() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase source = SQLiteDatabase.create(null);
		new JobDatabase(source).createTable();
		new VersionStore(source).createTable();
		new MacroStore(source, null).createTable();
		new FilterDatabase(source).createTable();
		Job job = new Job(-1, "http://127.0.0.1:9/offers", "#main");
		job.setGuid(UUID.randomUUID());
		job.setName("Offers");
		job.setLastCheckResult(Job.CheckResult.New);
		new JobDatabase(source).insertJob(job);
		AlertExporter exporter = new AlertExporter(new MacroStore(source, null), new FilterDatabase(source), new VersionStore(source));
		exporter.setJobs(Collections.singletonList(job));
		exporter.setPassword("s3cret".toCharArray());
		File file = exporter.exportArchive(new File(app.getFilesDir(), "export"), null);
		DatabaseHelper db = MainScreenTest.database(app);
		MainScreenTest.bindable(app);

		Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/zip");
		ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, open).setup().get();
		MainScreenTest.settle();
		AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) password.findViewById(R.id.login_password)).setText("s3cret");
		password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreenTest.settle();

		assertEquals(1, activity.jobsList.getAdapter().getCount());
		assertTrue(activity.importButton.isEnabled());
		activity.importButton.performClick();
		List<Job> stored = null;
		for (int i = 0; i < 100 && (stored == null || stored.isEmpty()); i++) {
			MainScreenTest.settle();
			stored = db.getJobStore().getAllJobs();
		}
		assertEquals(1, stored.size());
		assertEquals("Offers", stored.get(0).getName());
		assertTrue(activity.isFinishing());
	}
}
