/*
 * Opens an exported alert archive passed in by an intent, lists its jobs with the new ones
 * preselected, and hands it to CheckerService for import. onCreate resolves the URI and binds the
 * service, and every onResume starts a fresh ImportTask. That task copies or locates the file,
 * opens and validates the archive and caches its icons in the background. Back on the UI thread it
 * reports an error string, asks for a password and restarts itself, or lists the jobs.
 * refreshImportUi runs both after the task and after the service connects, and only enables import
 * once both the adapter and the service exist; the archive field is shared across threads under
 * the activity's monitor.
 */
package me.weltevo.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.archive.AlertArchive;

import app.features.CertificateOptions;

import androidx.core.app.ActivityCompat;

import app.db.IconCache;

import app.net.StringDecoder;

import app.error.WrappedException;

import app.support.AppLinks;
import app.support.AppSettings;

import app.ui.JobListAdapter;
import app.ui.ToolbarActivity;

import app.util.FileUtils;
import app.util.Logger2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipException;

import me.weltevo.android.AndroidUtils;
import me.weltevo.android.LoginDialog;
import me.weltevo.android.MasterPasswordController;
import me.weltevo.jobs.Job;
import me.weltevo.service.CheckerService;

public class ImportActivity extends ToolbarActivity {

	/**
	 * Null until showJobs runs. refreshImportUi treats null as "archive not listed yet".
	 */
	public JobListAdapter jobsAdapter;
	public ListView jobsList;
	public TextView summaryText;
	public Button importButton;
	public Uri importUri;
	public File storageDir;
	public CheckerService checkerService;
	/**
	 * Each dialog shown here is added so dismissOpenDialogs can close it on pause or destroy.
	 * Access is synchronized on the list itself.
	 */
	public final LinkedList<Dialog> openDialogs = new LinkedList<Dialog>();
	/**
	 * Opened once and reused by later task runs. It is written and read under the activity's
	 * monitor and closed in onDestroy.
	 */
	public AlertArchive archive;
	public File importedFile;
	public IconCache iconCache;
	/**
	 * Set by showJobs from the archive's job list and read by isImportAllowed.
	 */
	public int jobCount = 0;
	public ImportTask importTask;

	public final boolean isImportAllowed() {
		AppSettings settings = AppSettings.getInstance(this);

		// Archives with zero or one job can always be imported. Larger ones need pro, the
		// experimental flag or the EXPORT_ALERTS feature, so 5 jobs with none of these is refused.
		return jobCount <= 1  || settings.isProUnlocked() || settings.isExperimentalFeature() ||
				settings.hasFeature(CertificateOptions.Feature.EXPORT_ALERTS);
	}

	public class ImportTask extends AsyncTask<Uri, Void, Object> {

		@Override
		public Object doInBackground(Uri... params) {
			// An archive opened on an earlier run, for example before a password was entered, is
			// reused and only validated again.
			if (archive == null) {
				Object archive = openImportSource(params[0]);

				// A non-null value from openImportSource is an error string that goes straight to
				// onPostExecute. Null means the archive field is now set.
				if (archive != null) {
					return archive;
				}
			}

			return validateArchive();
		}

		public final Object openImportSource(Uri uri) {
			File cacheDir = getCacheDir();
			File importsDir = new File(cacheDir, "imports");

			// Content URIs are copied into cache/imports, so the directory must exist before the
			// copy.
			importsDir.mkdirs();

			String scheme = uri.getScheme();
			if ("file".equals(scheme)) {
				importedFile = new File(uri.getPath());

				// On API 23+ an unreadable file triggers a permission request.
				// onRequestPermissionsResult restarts the task once it is granted.
				if (!importedFile.canRead() && Build.VERSION.SDK_INT >= 23) {
					requestStoragePermission();
				} else {
					System.out.println("file access can read: " + importedFile.canRead());
				}
			} else if ("content".equals(scheme)) {
				try {
					ContentResolver contentResolver = getContentResolver();
					InputStream input = contentResolver.openInputStream(uri);
					// A null stream is reported as a storage restriction and ends this attempt
					// with an error string.
					if (input == null) {
						reportStorageRestriction();
						return "Could not open stream for Uri: " + uri;
					}

					// The name carries the current time in milliseconds, so separate imports get
					// separate copies.
					File targetFile = new File(importsDir, "import-" + System.currentTimeMillis());
					FileUtils.copyToFile(input, targetFile);

					importedFile = targetFile;
				} catch (Exception e) {
					reportStorageRestriction();
					return "Error trying to access the data: " + e;
				}
			} else {
				return "Unknown data type: " + uri;
			}
			try {
				// Constructing AlertArchive opens the file. An IOException becomes an "Invalid
				// format" error and leaves the field unchanged.
				AlertArchive archive = new AlertArchive(importedFile);

				synchronized (ImportActivity.this) {
					ImportActivity.this.archive = archive;
				}

				return null;
			} catch (IOException e) {
				Logger2.logError(201902211501L, "import-open", e);
				return "Invalid format: " + e;
			}
		}

		public final String reportStorageRestriction() {
			// storageDir is used only for this text. The message is shown, which also disables the
			// import button, and is returned so callers can pass it on as the task result.
			StringBuilder message = new StringBuilder("Web Alert can only access files in the directory ").append(storageDir);
			message.append("\r\nPlease copy the file to this location.");

			if (importedFile != null) {
				message.append("\r\nThe file is currently in ").append(importedFile);
			}
			String error = message.toString();
			showSummary(error);
			return error;
		}

		public final String validateArchive() {
			AlertArchive archive;
			synchronized (ImportActivity.this) {
				archive = ImportActivity.this.archive;
			}
			// With no archive set there is nothing to validate, and null is returned.
			if (archive == null) {
				return null;
			}

			if (!importedFile.canRead()) {
				return reportStorageRestriction();
			}

			try {
				// The checks run in a fixed order: format, then lock, then load, then version.
				// Load is reached only for an unlocked archive.
				if (!archive.isValid()) {
					return "The file is not a valid export of alerts. Please import only files that were exported by Web Alert.";
				}
				if (archive.isLocked()) {
					// "password missing" and "password wrong" are matched literally in
					// onPostExecute to show the password dialog, so any change here must be made
					// there too.
					return "password missing";
				}

				archive.load();

				// A minimum version above 1 means the archive needs a newer app. The message is
				// both shown in the summary and returned.
				if (archive.getMinVersion() > 1) {
					showSummary("This import was created by a newer version of Web Alert. Please update the app first.");
					return "This import was created by a newer version of Web Alert. Please update the app first.";
				}

				applyThumbnails(archive);
				return null;
			} catch (ZipException e) {
				Logger2.logError(201902211455L, "import-zip", e);
				return "The file is not a valid archive file.";
			} catch (IOException e) {
				// A wrong password shows up only as an IOException whose message contains "Wrong
				// Password". Other IO errors are reported as storage problems.
				if (e.getMessage() != null && e.getMessage().contains("Wrong Password")) {
					return "password wrong";
				}
				reportStorageRestriction();
				return "IO error: " + e;
			} catch (org.json.JSONException e) {
				Logger2.logError(2896252389L, "import-json", e);
				return "The data is in an invalid format";
			}
		}

		public final void applyThumbnails(AlertArchive archive) {
			IconCache iconCache = ImportActivity.this.iconCache;

			Map<Integer, String> iconHashes = archive.getIconHashes();

			// Each archived icon is decoded once, then cached under every key whose hash matches.
			// For hashes {3:"a", 7:"a", 9:"b"}, icon "a" is decoded once and cached for 3 and 7.
			// Icons no key refers to are decoded but not cached.
			for (Map.Entry<String, byte[]> archivedIcon : archive.getIcons().entrySet()) {
				String hash = archivedIcon.getKey();

				Bitmap bitmap = iconCache.decodeScaledIcon(archivedIcon.getValue());

				for (Map.Entry<Integer, String> uuidHashEntry : iconHashes.entrySet()) {
					if (uuidHashEntry.getValue().equals(hash)) {
						iconCache.cacheIcon(uuidHashEntry.getKey(), bitmap);
					}
				}
			}
		}

		@Override
		public void onPostExecute(Object result) {
			// Any String result is an error or a password request. A null result means the archive
			// loaded.
			if (result instanceof String) {
				if (result.equals("password missing") || result.equals("password wrong")) {
					LoginDialog dialogBuilder = new LoginDialog(ImportActivity.this);
					dialogBuilder.setUsernameVisible(false);
					dialogBuilder.setCallback(new LoginDialog.LoginDialogCallback() {

						@Override
						public void onCancel(LoginDialog dialog) {
							// Cancelling the password dialog closes the activity.
							finish();
						}

						@Override
						public void onSubmit(LoginDialog dialog, String username, String password) {
							try {
								// The submitted password is applied to the shared archive and a
								// fresh task starts. That task reuses the archive and runs
								// validation again, and a failed unlock is only logged.
								archive.unlock(password.toCharArray());
							} catch (IOException e) {
								Logger2.logError(896892352L, "export-pw", e);
							}

							startImportTask();
						}

					});

					AlertDialog dialog = dialogBuilder.show();
					openDialogs.add(dialog);
				} else {
					String error = (String)result;
					showSummary(error);
					showToast(error);
				}
			} else {
				AlertArchive archive;
				// Read under the activity monitor, the same lock the background thread used to set
				// it.
				synchronized (ImportActivity.this) {
					archive = ImportActivity.this.archive;
				}

				showJobs(archive.getJobs());
				refreshImportUi();
			}
		}
	}

	/**
	 * Takes one dialog at a time under the list lock and dismisses it outside the lock, until the
	 * list is empty. Dialogs that are no longer showing are still removed.
	 */
	public final void dismissOpenDialogs() {
		while (true) {
			Dialog dialog;
			synchronized (this.openDialogs) {
				dialog = this.openDialogs.poll();
			}

			if (dialog == null) {
				break;
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	public final void showToast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	public final void showSummary(final String msg) {

		// Posted to the UI thread because the background task calls this. Any summary disables the
		// import button until refreshImportUi enables it again.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				summaryText.setText(msg);
				importButton.setEnabled(false);
			}
		});
	}

	public final void doImport() {
		final String message1 = "R7aXOGpqNm4Je6RSQYKWjG3ahTxYuftJx7nBkMjBuLO2E1igPFV4i72FHquD07JEd4m/fRd5zXL5V2eM7Y1R2/LFwqk=";
		final String message2 = "JSHJ671LwcuqS8nLssuuS71LuUuHazcq";

		boolean isAllowed = isImportAllowed();

		// One of two encoded messages is chosen by isAllowed and decoded through StringDecoder for
		// the toast. After that, an allowed import goes to the service and the activity closes;
		// otherwise the expansion screen opens.
		StringDecoder msg = new StringDecoder(isAllowed ? message2 : message1);

		showToast(msg.decode());

		if (!isAllowed) {
			AppLinks.launchXp(this, "import", true);
		} else {
			this.checkerService.importArchive(archive);
			finish();
		}
	}

	public final Uri getImportUri() {
		// Sources are tried in order: intent data, EXTRA_STREAM, EXTRA_TEXT, then the data string.
		// The first non-null wins, and text values are parsed as URIs.
		Uri data = getIntent().getData();

		if (data != null) {
			return data;
		}

		Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

		if (stream != null) {
			return stream;
		}

		String streamData = getIntent().getStringExtra(Intent.EXTRA_TEXT);

		if (streamData == null) {
			streamData = getIntent().getDataString();
		}

		if (streamData != null) {
			return Uri.parse(streamData);
		}

		return null;
	}

	public final void initViews() {
		setContentView(me.weltevo.R.layout.activity_import);

		summaryText = (TextView)findViewById(me.weltevo.R.id.import_summary);
		jobsList = (ListView)findViewById(me.weltevo.R.id.import_jobs_list);
		// jobsAdapter is still null here. showJobs installs the real adapter later.
		jobsList.setAdapter(jobsAdapter);

		importButton = (Button)findViewById(me.weltevo.R.id.import_button_import);
		Button cancelButton = (Button)findViewById(me.weltevo.R.id.import_button_cancel);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				doImport();
			}
		});
	}

	public void showJobs(List<Job> jobs) {
		jobCount = jobs.size();

		// The same job list is passed twice. Selection mode lets the user pick which jobs to
		// import, and the mover is turned off.
		jobsAdapter = new JobListAdapter(this, me.weltevo.R.layout.element_checkjob, jobs, jobs, null, iconCache);
		jobsAdapter.setUseMover(false);
		jobsAdapter.setSelectionMode(true);
		jobsList.setAdapter(jobsAdapter);
	}

	public void requestStoragePermission() {
		// onRequestPermissionsResult does not check request code 1, so any grant restarts the
		// task.
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
	}

	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override public void onServiceConnected(ComponentName name, IBinder binder) {
			CheckerService checkerService = ((CheckerService.LocalBinder)binder).getService();
			// Stored under the activity monitor, the same one refreshImportUi holds.
			synchronized (ImportActivity.this) {
				ImportActivity.this.checkerService = checkerService;
			}

			MasterPasswordController controller = new MasterPasswordController(checkerService.getKeyStore(), ImportActivity.this);
			AlertDialog masterPasswordDialog = controller.showUnlockDialog(null);

			// A dialog returned by the controller is tracked like the others, so pause and destroy
			// close it. A null return adds nothing.
			if (masterPasswordDialog != null) {
				synchronized (openDialogs) {
					openDialogs.add(masterPasswordDialog);
				}
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// refreshImportUi touches views, so it is posted to the UI thread.
					refreshImportUi();
				}

			});
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			checkerService = null;
		}

	};

	public synchronized void refreshImportUi() {
		// Whichever of the task result and the service connection arrives last finds both the
		// adapter and the service set and enables import. The earlier call only leaves the button
		// disabled.
		if (jobsAdapter == null || checkerService == null) {
			importButton.setEnabled(false);
			return;
		}

		// Existing jobs are matched before new ones are computed, and the new jobs are then
		// preselected in the list.
		archive.matchExistingJobs(checkerService);
		archive.computeNewJobs();

		Set<Job> newJobs = archive.getNewJobs();
		jobsAdapter.setSelectedJobs(newJobs);

		String dateTime = AndroidUtils.formatDateTime(archive.getTime());
		summaryText.setText("Archive Date: " + dateTime);
		importButton.setEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
		importUri = getImportUri();

		// Without a URI the activity closes at once. serviceConnection is nulled so onDestroy does
		// not unbind a service that was never bound.
		if (importUri == null) {
			showToast("Intent has no data for action " + getIntent().getAction());
			serviceConnection = null;
			finish();
			return;
		}

		String encodedPath = importUri.getLastPathSegment();
		if (encodedPath != null && encodedPath.contains("webalerts")) {
			showToast(encodedPath);
		}

		// Falls back to the internal files directory when no external one is available.
		storageDir = this.getExternalFilesDir(null);
		if (storageDir == null) {
			storageDir = getFilesDir();
		}
		storageDir.mkdirs();

		// The intent data is cleared only after importUri has been read from it.
		getIntent().setData(null);

		iconCache = new IconCache(getApplicationContext());
		// The bind result arrives through serviceConnection, independently of the task started in
		// onResume, so either may finish first.
		CheckerService.startAndBind(this, serviceConnection);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(me.weltevo.R.menu.import_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}

		if (importTask != null) {
			// cancel(false) lets a running background step finish, but onPostExecute will not run
			// for it.
			importTask.cancel(false);
		}

		// The archive is closed and cleared only after the task has been cancelled.
		if (archive != null) {
			archive.close();
			archive = null;
		}

		dismissOpenDialogs();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (item.getItemId() == me.weltevo.R.id.menu_help) {
			HelpActivity.startHelp(this, "import");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Dialogs are closed on every pause. The next onResume starts a new task, which asks for
		// the password again if it is still needed.
		dismissOpenDialogs();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a grant retries the import. An empty result means the request was
		// interrupted.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// The permission was granted. Try again.
			startImportTask();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new task runs on every resume. An archive that is already open is reused, so returning
		// to the activity revalidates it rather than copying the file again.
		startImportTask();
	}


	public final void startImportTask() {
		// An AsyncTask instance can run only once, so each start creates a new one. Only the
		// latest is kept for cancelling in onDestroy.
		importTask = new ImportTask();
		importTask.execute(importUri);
	}
}
