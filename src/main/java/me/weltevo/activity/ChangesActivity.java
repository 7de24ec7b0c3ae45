/*
 * Shows the difference between two stored versions of one monitored job and lets the user step
 * through, protect, delete and export those versions. onCreate starts and binds CheckerService.
 * Once onServiceConnected supplies the service and its result store, loadVersionData resolves the
 * job, seeds the PageDiffTracker and calls reloadDiff. reloadDiff runs a DiffTask off the UI
 * thread, and only a task whose id still matches loadCounter may render, so during rapid
 * navigation only the latest request is shown. renderDiff then refreshes the title, dates,
 * navigation buttons, version index and menu from the tracker, which every handler treats as the
 * one record of the current from and to versions.
 */
package me.weltevo.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.core.app.NavUtils;

import app.export.CsvExportTask;
import app.export.ZipExportTask;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import me.weltevo.R;
import me.weltevo.android.AndroidUtils;
import me.weltevo.android.DiffMarkup;
import me.weltevo.android.LinkifyUtils;
import me.weltevo.android.UrlClickMovementMethod;
import me.weltevo.diff.DiffContextTrimmer;
import me.weltevo.diff.Difference;
import me.weltevo.diff.PageDiffTracker;
import me.weltevo.jobs.Job;
import me.weltevo.macros.MacroAction;
import me.weltevo.service.CheckerService;

import app.store.JobListener;
import app.store.Snapshot;

import app.features.CertificateOptions;

import app.match.MacroRepository;

import app.support.AnalyticsLogger;
import app.support.AppLinks;
import app.support.UsageTracker;

import app.ui.ToolbarActivity;

import app.util.AppConfig;
import app.util.Logger2;

import app.util2.BrowserLauncher;

public class ChangesActivity extends ToolbarActivity implements DiffMarkup.TrimClickListener {
  /**
   * Null until onServiceConnected and again after onServiceDisconnected; most handlers use it
   * without a check, so they rely on the service being bound.
   */
  public CheckerService checkerService;
  /**
   * Result store taken from the service on connection; it is passed to the tracker, the protect
   * toggle and both export tasks.
   */
  public JobListener store;
  /**
   * Version ids restored from saved state and read only when loadVersionData seeds the tracker;
   * null means nothing was restored and -1 means nothing was selected.
   */
  public Integer fromVersionId;

  public Integer toVersionId;

  /**
   * Generation counter for DiffTask: each reloadDiff takes the next value, and a task whose id no
   * longer equals the current value drops its result.
   */
  public final AtomicInteger loadCounter = new AtomicInteger(0);
  /**
   * Read from the "job" intent extra; -1 when that extra is absent.
   */
  public int jobId;
  public Job job;
  /**
   * Volatile because DiffTask and the delete-others task read it on background threads, while
   * onNewIntent can replace it on the UI thread.
   */
  public volatile PageDiffTracker versionDiff;
  public TextView infoBeforeView;
  public TextView infoAfterView;
  public TextView versionIndexView;
  public TextView diffTextView;
  public Menu optionsMenu;
  public ImageButton beforeButton;
  public ImageButton afterButton;
  public View equalInfoView;
  public TextView equalInfoText;
  public MenuItem protectVersionItem;
  public MenuItem deleteVersionItem;
  public MenuItem visitWwwItem;
  public MenuItem logItem;
  public MenuItem exportFolderItem;
  public MenuItem exportCsvItem;
  public MenuItem collapseContextItem;
  public boolean proVersion;
  public View flashView;
  public View versionsView;
  /**
   * Run once when the user closes the flash panel; set by showFlashMessage and may be null.
   */
  public Runnable flashCallback;
  /**
   * True only when the "f_links" config flag is on and the user is pro or holds the diff-links
   * feature.
   */
  public boolean diffLinksEnabled;
  /**
   * Address that is shown, shared and opened; it starts as the job address and is replaced by the
   * to-version's URL whenever renderDiff finds one.
   */
  public String websiteUrl;
  /**
   * Built in onCreate from the locale's best pattern for day, month, two-digit year, hour and
   * minute.
   */
  public DateFormat dateFormat;


  /**
   * Called with the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The "ddMMyyHHmm" skeleton lets the platform order and punctuate these fields for the locale,
    // for example day before month or month before day.
    Locale locale = Locale.getDefault();
    String stringPattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "ddMMyyHHmm");
    dateFormat = new SimpleDateFormat(stringPattern, locale);

    setMenuItemsEnabled(true);

    setContentView(R.layout.activity_changes);

    // Values written by onSaveInstanceState; they take effect only when loadVersionData runs after
    // the service connects.
    if (savedInstanceState != null) {
      fromVersionId = savedInstanceState.getInt("FROM_VERSION_ID");
      toVersionId = savedInstanceState.getInt("TO_VERSION_ID");
      websiteUrl = savedInstanceState.getString("website");
    }

    // The tracker must exist before the service binds, because loadVersionData writes the URL and
    // versions into it.
    versionDiff = new PageDiffTracker();

    proVersion = preferences.isProUnlocked();
    diffLinksEnabled = (proVersion || preferences.hasFeature(CertificateOptions.Feature.DIFF_LINKS))
            && AppConfig.getBoolean("f_links");
    versionDiff.setVerbose(preferences.isSchedulerLogging());

    loadJobFromIntent();

    versionsView = findViewById(R.id.changes_versions);

    infoBeforeView = (TextView) findViewById(R.id.changes_info_before);
    infoAfterView = (TextView) findViewById(R.id.changes_info_after);
    versionIndexView = (TextView) findViewById(R.id.changes_version_index);
    flashView = findViewById(R.id.changes_flash);

    diffTextView = ((TextView) this.findViewById(R.id.changes_diff));
    diffTextView.setMovementMethod(LinkMovementMethod.getInstance());

    beforeButton = (ImageButton) findViewById(R.id.changes_button_before);
    afterButton = (ImageButton) findViewById(R.id.changes_button_after);
    equalInfoView = findViewById(R.id.changes_equal_info);
    equalInfoText = (TextView) findViewById(R.id.changes_equal_info_text);

    // Loading continues asynchronously in onServiceConnected; onDestroy unbinds the same
    // connection.
    CheckerService.startAndBind(this, serviceConnection);
  }

  /**
   * Keeps the menu so updateMenu can refresh it later, then shows each entry only if the matching
   * entitlement is held.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    optionsMenu = menu;
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.changes, menu);

    protectVersionItem = menu.findItem(R.id.changes_menu_protect_version);
    deleteVersionItem = menu.findItem(R.id.changes_menu_delete_version);
    visitWwwItem = menu.findItem(R.id.changes_menu_visit_www);
    logItem = menu.findItem(R.id.changes_menu_log);
    exportFolderItem = menu.findItem(R.id.changes_menu_exportToFolder);
    exportCsvItem = menu.findItem(R.id.changes_menu_export_csv);
    collapseContextItem = menu.findItem(R.id.changes_menu_collapseContext);

    // enable the items once version data has been loaded
    if (versionDiff != null && versionDiff.hasVersionData())
      setMenuItemsEnabled(true);

    boolean canCollapse = proVersion || preferences.hasFeature(CertificateOptions.Feature.DIFF_COLLAPSE);
    collapseContextItem.setVisible(canCollapse);

    // Example: a non-pro user holding only EXPORT_NUMBERS_AS_CSV gets canExportCsv true, so the
    // export parent and the CSV entry are visible while the folder entry is hidden.
    boolean canExport = proVersion || preferences.hasFeature(CertificateOptions.Feature.EXPORT_VERSIONS);
    boolean canExportCsv = proVersion || preferences.hasFeature(CertificateOptions.Feature.EXPORT_NUMBERS_AS_CSV);
    boolean canExportLegacy = preferences.isProUnlocked();
    exportFolderItem.setVisible(canExport || canExportLegacy);
    exportCsvItem.setVisible(canExportCsv || canExportLegacy);
    MenuItem exportItem = menu.findItem(R.id.changes_menu_export);
    exportItem.setVisible(canExport || canExportCsv || canExportLegacy);

    if (!proVersion && !preferences.hasFeature(CertificateOptions.Feature.PROTECT_VERSIONS_FROM_DELETION)) {
      protectVersionItem.setVisible(false);
    }

    // For pro users both action items lose their titles and gain context menus; registration is
    // posted to the main looper so it runs after this method returns, and registerContextMenu
    // skips any id with no view.
    if (proVersion) {
      visitWwwItem.setTitle(null);
      deleteVersionItem.setTitle(null);

      Handler mHandler = new Handler(Looper.getMainLooper());
      mHandler.post(() -> ChangesActivity.this.registerContextMenus());
    }

    return true;
  }

  @Override
  public void onDestroy() {
    // Pairs with CheckerService.startAndBind in onCreate.
    unbindService(serviceConnection);
    super.onDestroy();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The D-pad keys step through versions like the buttons, and the key is consumed even when no
    // step is possible, so default handling never receives it.
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (afterButton.isEnabled() && versionDiff.hasNext())
          onPressNext(null);
        return true;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        if (beforeButton.isEnabled() && versionDiff.hasPrevious())
          onPressPrev(null);
        return true;
      default:
        return super.onKeyUp(keyCode, event);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Buttons are disabled and the old ids cleared so the new job opens at its last known version;
    // if the service is not bound yet, onServiceConnected does the loading instead.
    disableNavButtons();

    setIntent(intent);
    loadJobFromIntent();
    fromVersionId = null;
    toVersionId = null;

    versionDiff = new PageDiffTracker();

    if (checkerService != null)
      loadVersionData();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    final int id = item.getItemId();

    // Up rebuilds the back stack to JobsActivity when the platform asks for it or when the
    // "sender" extra equals 5; otherwise it acts as back.
    if (item.getItemId() == android.R.id.home) {
      Intent intent = new Intent(this, JobsActivity.class);

      boolean settings = NavUtils.shouldUpRecreateTask(this, intent);
      if (getIntent() != null && getIntent().getExtras() != null
              && getIntent().getIntExtra("sender", -1) == 5)
        settings = true;

      if (settings) {
        TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities();
      } else {
        onBackPressed();
      }
      return true;
    }

    // loadToVersion may throw VersionNotFoundException; in every handler below that failure shows
    // its message as a toast and then falls through to super.
    try {
      if (item.getItemId() == R.id.changes_menu_delete_version) {
        deleteCurrentVersion();
        return true;
      }

      if (id == R.id.changes_menu_protect_version) {
        // The snapshot's isDeleted flag serves as the protection mark: it is flipped, saved
        // through store.setFlag, and updateMenu redraws the item to match.
        Snapshot toJob = versionDiff.loadToVersion();
        boolean protect = !toJob.isDeleted();
        toJob.setDeleted(protect);
        store.setFlag(toJob.getId(), protect);
        updateMenu(optionsMenu);
        return true;
      }

      if (id == R.id.action_settings) {
        SettingsActivity.startSettings(this);
        return true;
      }

      if (id == R.id.changes_menu_visit_www) {
        openUrl();
        return true;
      }

      if (id == R.id.changes_menu_log) {
        Snapshot toJob = versionDiff.loadToVersion();

        Intent intent = new Intent(ChangesActivity.this, JobLogActivity.class);
        intent.putExtra("jobid", jobId);
        intent.putExtra("batch", toJob.getLogId());
        startActivity(intent);
        return true;
      }

      // Keep-all-history and collapse act only when the job is loaded, otherwise they fall through
      // to super; each change is handed to checkerService.reschedule with the updated job.
      if (id == R.id.changes_menu_keepAllHistory && job != null) {
        item.setChecked(!item.isChecked());
        job.setKeepAllHistory(item.isChecked());
        checkerService.reschedule(job);
        return true;
      }

      // The tracker's trimmed flag follows the new setting, and the diff is rebuilt so the change
      // is visible at once.
      if (id == R.id.changes_menu_collapseContext && job != null) {
        boolean enabled = !item.isChecked();
        job.setCollapseDiffContext(enabled);
        item.setChecked(enabled);
        checkerService.reschedule(job);
        if (versionDiff != null)
          versionDiff.setTrimmed(enabled);
        reloadDiff();
        return true;
      }

      if (id == R.id.menu_help) {
        HelpActivity.startHelp(this, "diff");
        return true;
      }

      if (id == R.id.changes_menu_exportToFolder) {
        exportZip();
        return true;
      }
      if (id == R.id.changes_menu_export_csv) {
        exportCsv();
        return true;
      }
      if(id == R.id.changes_menu_share_url) {
        shareUrl();
        return true;
      }
    } catch (PageDiffTracker.VersionNotFoundException exr) {
      showToast(exr.getMessage());
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Buttons are disabled before moving so that repeated taps wait until renderDiff or the DiffTask
   * failure path re-enables them from the tracker.
   */
  public void onPressNext(View view) {
    if (!versionDiff.hasNext())
      return;

    disableNavButtons();
    versionDiff.goToNext();
    reloadDiff();
  }

  public void onPressPrev(View view) {
    if (!versionDiff.hasPrevious())
      return;

    disableNavButtons();
    versionDiff.goToPrevious();
    reloadDiff();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the tracker's current pair rather than the restored fields, so recreation reopens
    // exactly the versions on screen.
    outState.putInt("FROM_VERSION_ID", versionDiff.getFromVersion());
    outState.putInt("TO_VERSION_ID", versionDiff.getToVersion());
    outState.putString("website", websiteUrl);

    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The "rating" extra triggers the rate-me panel, which still checks UsageTracker before
    // appearing.
    if (getIntent().hasExtra("rating"))
      showRatingPrompt();
  }

  private void onNoVersionsDismissed(DialogInterface dlg, int button) {
    finish();
  }

  /**
   * Touches outside the dialog are ignored, and the positive button finishes the activity; back
   * still cancels the dialog, since it is cancelable.
   */
  private void showNoVersionsDialog() {
	new AlertDialog.Builder(ChangesActivity.this)
		  .setIcon(android.R.drawable.ic_dialog_alert)
		  .setMessage(R.string.changes_message_noversions)
		  .setCancelable(true)
		  .setPositiveButton(R.string.positive_button,
			  (dlg, button) -> onNoVersionsDismissed(dlg, button))
		  .show().setCanceledOnTouchOutside(false);
  }

  private void registerContextMenus() {
    registerContextMenu(R.id.changes_menu_visit_www);
    registerContextMenu(R.id.changes_menu_delete_version);
  }



  @TargetApi(16)
  public final void animateFlashIn() {
    // Fades the flash panel from fully transparent to opaque over 800 ms.
    flashView.setAlpha(0f);
    flashView.setVisibility(View.VISIBLE);

    flashView.animate()
            .alpha(1f)
            .setDuration(800)
            .withEndAction(
			new Runnable() {
			  @Override
			  public void run() {
				flashView.setVisibility(View.VISIBLE);
			  }
		  })
            .start();
  }

  @TargetApi(16)
  public final void animateFlashOut() {
    // Fades out over 800 ms, then leaves the view invisible with alpha reset to 1.
    flashView.setAlpha(1f);

    flashView.animate()
            .alpha(0f)
            .setDuration(800)
            .withEndAction(
			new Runnable() {
			  @Override
			  public void run() {
				flashView.setVisibility(View.INVISIBLE);
				flashView.setAlpha(1f);
			  }
		  })
            .start();
  }

  /**
   * Sends the job name in the subject and the current websiteUrl as plain text, with a toast when
   * no app handles ACTION_SEND.
   */
  public final void shareUrl() {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");

    sendIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT |
            Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP |
            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Web Alert app: " + job.getName());
    sendIntent.putExtra(Intent.EXTRA_TEXT, websiteUrl);

    try {
      startActivity(sendIntent);
    } catch (ActivityNotFoundException exHandler) {
      Toast.makeText(this, "No activity found to handle URLs.", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Opens in a browser the start URL found in the job's macros, falling back to websiteUrl; a
   * MacroException shows the master-password notification title as a toast.
   */
  public final void copyStartingUrl() {
    if (checkerService == null || job == null)
      return;

    try {
      String url = MacroAction.findStartUrl(checkerService.getMacroRepo().loadMacros(jobId));
      if (url == null)
        url = websiteUrl;

      BrowserLauncher.viewUrl(this, url);
    } catch (MacroRepository.MacroException exr) {
      showToast(getString(R.string.notification_masterpassword_title));
    }
  }

  public void showFlashResource(int resId, MovementMethod movementMethod, Runnable callback) {
    String message = getString(resId);
    showFlashMessage(message, movementMethod, callback);
  }

  /**
   * The panel replaces the versions view until onCloseFlashClicked; the message is parsed as HTML,
   * and a movement method, when given, makes its links clickable.
   */
  public void showFlashMessage(String message, MovementMethod movementMethod, Runnable callback) {
    this.flashCallback = callback;
    versionsView.setVisibility(View.INVISIBLE);
    animateFlashIn();

    TextView flashTextView = (TextView) this.findViewById(R.id.changes_flash_text);
    flashTextView.setText(Html.fromHtml(message));

    if (null != movementMethod)
      flashTextView.setMovementMethod(movementMethod);
  }

  /**
   * Records that the prompt was requested; tapping its link logs the rating, postpones the prompt
   * for a long time and opens the store page, while closing the panel postpones it for a short
   * time.
   */
  public void showRatingPrompt() {
    final UsageTracker usage = UsageTracker.getInstance(getApplicationContext());
    if (!usage.shouldShowRateMe())
      return;

    AnalyticsLogger.logSimpleEvent("rateme");
    usage.markRateMeRequested();

    int resId = R.string.rate_me;
    showFlashResource(resId, new UrlClickMovementMethod() {
      @Override
      public void onUrlClicked(String url) {
        AnalyticsLogger.logRating("changes");
        UsageTracker.getInstance(getApplicationContext()).postponeRateMeLong();
        AppLinks.openXpMarket(ChangesActivity.this, "rating_changes");
      }
    }, new Runnable() {
      @Override
      public void run() {
        usage.postponeRateMeShort();
      }
    });
  }


  @Override
  public void onTrimClicked(DiffContextTrimmer.TrimInfo ti) {
    ti.setVisible(true);
    reloadDiff();
  }

  public final void openUrl() {
    if (websiteUrl == null)
      return;
    BrowserLauncher.viewUrl(this, websiteUrl);
  }

  public final void loadJobFromIntent() {
    // Also tags the logger with the job id so later log lines can be tied to it.
    jobId = getIntent().getIntExtra("job", -1);

    Logger2.getInstance().putString("job", String.valueOf(jobId));

    setToolbarIconRes(jobId);
  }

  public final void registerContextMenu(int id) {
    View view = findViewById(id);
    if (view != null)
      registerForContextMenu(view);
  }

  public final void reloadDiff() {
    // Taking the next counter value makes any task still running stale; for example, two quick
    // reloads create tasks 1 and 2, and only task 2 may render.
    checkerService.markActivity();

    DiffTask task = new DiffTask(loadCounter.incrementAndGet());
    task.execute(versionDiff);
  }

  /**
   * Null checks are needed because the menu may not exist yet, as when onCreate calls this before
   * onCreateOptionsMenu.
   */
  public final void setMenuItemsEnabled(boolean enabled) {
    if (protectVersionItem != null)
      protectVersionItem.setEnabled(enabled);
    if (deleteVersionItem != null)
      deleteVersionItem.setEnabled(enabled);
    if (visitWwwItem != null)
      visitWwwItem.setEnabled(enabled);
    if (logItem != null)
      logItem.setEnabled(enabled);
  }

  public final void updateMenu(Menu menu) {
    if (menu == null)
      return;

    // Items stay disabled while the tracker has no version data or the to-version cannot be
    // loaded.
    boolean enabled = versionDiff.hasVersionData();
    setMenuItemsEnabled(enabled);

    if (!enabled)
      return;

    Snapshot toRunResult;
    try {
      toRunResult = versionDiff.loadToVersion();
    } catch (PageDiffTracker.VersionNotFoundException exr) {
      setMenuItemsEnabled(false);
      return;
    }

    boolean keepAll = toRunResult.isDeleted();
    int iconId;
    String title;
    String titleSmall;

    // Example: a protected version, with isDeleted true, shows the unlocked icon and the unprotect
    // titles.
    if (keepAll) {
      iconId = R.attr.ic_unlocked;
      title = getString(R.string.changes_menu_unprotect_version);
      titleSmall = getString(R.string.changes_menu_unprotect_version_small);
    } else {
      iconId = R.attr.ic_locked;
      title = getString(R.string.changes_menu_protect_version);
      titleSmall = getString(R.string.changes_menu_protect_version_small);
    }

    // Icons are theme attributes, so each is resolved to a drawable resource for the current
    // theme.
    TypedValue typedValue = new TypedValue();
    getTheme().resolveAttribute(iconId, typedValue, true);

    if (protectVersionItem != null) {
      protectVersionItem.setIcon(typedValue.resourceId);
      protectVersionItem.setTitle(title);
      protectVersionItem.setTitleCondensed(titleSmall);
    }

    if (visitWwwItem != null)
      visitWwwItem.setVisible(websiteUrl != null);
    // A log id of -1 means this version has no log batch to open.
    if (logItem != null)
      logItem.setEnabled(toRunResult.getLogId() != -1);


    if (job != null) {
      MenuItem action = menu.findItem(R.id.changes_menu_keepAllHistory);
      action.setChecked(job.getKeepAllHistory());

      action = menu.findItem(R.id.changes_menu_collapseContext);
      action.setChecked(job.getCollapseDiffContext());
    }
  }

  public final void updateVersionIndex() {
    // The selected index is zero-based; index 2 of 7 versions formats as 3 and 7.
    String infoFormat = getString(R.string.changes_versions_index);
    String versionInfo = MessageFormat.format(infoFormat,
		  versionDiff.getSelectedIndex() + 1, versionDiff.getVersionCount());
    versionIndexView.setText(versionInfo);
  }

  public final void renderDiff(CharSequence markup) {
    int titleId;
    // Example: with the same version on both sides, the "current" title is used when no newer
    // version exists, otherwise the "first" title.
    if (versionDiff.hasDistinctVersions())
      titleId = R.string.changes_title_diff;
    else {
      if (!versionDiff.hasNext())
        titleId = R.string.changes_title_current;
      else
        titleId = R.string.changes_title_first;
    }

    String pageName = versionDiff.getPageName();
    String template = getString(titleId);
    String title = MessageFormat.format(template, pageName);
    setTitle(title);

    // The previous address stays in place when the to-version has no URL.
    if (versionDiff.getToVersionUrl() != null)
      websiteUrl = versionDiff.getToVersionUrl();

    diffTextView.setText(markup);
    // Scrolls back to the top so each new diff is read from its start.
    diffTextView.scrollTo(0, 0);

    afterButton.setEnabled(versionDiff.hasNext());
    beforeButton.setEnabled(versionDiff.hasPrevious());

    String dateBefore = dateFormat.format(new Date(versionDiff.getFromTime()));
    String dateAfter = dateFormat.format(new Date(versionDiff.getToTime()));
    infoBeforeView.setText(dateBefore);
    infoAfterView.setText(dateAfter);

    // The info line appears only when the tracker reports no change between distinct versions. When
    // the versions are out of sequence, it shows the revert text instead.
    boolean showEqual = !versionDiff.isChanged() && versionDiff.hasDistinctVersions();
    equalInfoView.setVisibility(showEqual ? View.VISIBLE : View.INVISIBLE);
    if (showEqual) {
      boolean backwards = versionDiff.isOutOfSequence();

      boolean revert = backwards;
      equalInfoText.setText(revert ? R.string.changes_versions_revert : R.string.changes_versions_equal);
    }

    // refresh versionIndexView
    updateVersionIndex();

    updateMenu(optionsMenu);
  }

  public final void disableNavButtons() {
    beforeButton.setEnabled(false);
    afterButton.setEnabled(false);
  }

  public final void showProtectedDialog() {
    new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.changes_message_protected)
            .setPositiveButton(R.string.positive_button, null)
            .show();
  }

  public final void showToast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  public final void showErrorDialog() {
    // Posts to the UI thread, so background tasks may call it.
    runOnUiThread(() -> showNoVersionsDialog());
  }

  public final void loadVersionData() {
    // Needs checkerService and store already set; an unknown job id shows the dialog that finishes
    // the activity.
    job = checkerService.findJobById(jobId);

    if (job == null) {
      showErrorDialog();
      return;
    }

    setSubtitle(job.getName());
    setToolbarIconRes(jobId);

    websiteUrl = job.getAddress();
    versionDiff.setUrl(job.getAddress());

    int knownVersion = job.getKnownVersionId();
    // Links are built only for jobs that search HTML, and those jobs also get a monospace font.
    final boolean links = diffLinksEnabled && job.getSearchHTML();
    if (job.getSearchHTML())
      diffTextView.setTypeface(Typeface.MONOSPACE);

    // Null means nothing was restored, and -1 means nothing was selected. In both cases the diff
    // starts from the version the user last knew;
    // loadVersions then picks the version after it.
    if (fromVersionId == null || fromVersionId == -1)
      versionDiff.setFromVersion(knownVersion);
    else
      versionDiff.setFromVersion(fromVersionId);

    try {
      // If there are no versions, the service is told about the restored or known version and the
      // activity shows the dialog instead of a diff.
      versionDiff.initialize(store, job.getName(), jobId);

    } catch (PageDiffTracker.NoVersionsException exr) {
      knownVersion = fromVersionId != null ? fromVersionId : knownVersion;
      checkerService.onVersionChanged(job, knownVersion);

      showErrorDialog();
      return;
    }

    // Applied after initialize so that a restored to-version overrides the default selection.
    if (toVersionId != null && toVersionId != -1)
      versionDiff.setToVersion(toVersionId);

    // The service learns which version is now being viewed before the diff is built.
    checkerService.onVersionChanged(job, versionDiff.getToVersion());
    reloadDiff();
  }

  public void onCloseFlashClicked(View v) {
    // Restores the versions view, runs any pending callback, then fades the panel out.
    versionsView.setVisibility(View.VISIBLE);

    // notify the callback, which is called when the close button was pressed.
    if (flashCallback != null)
      flashCallback.run();

    animateFlashOut();
  }


  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int resId = item.getItemId();
    // Handles items from both the change_url_ctx and change_delete_ctx menus.
    if (resId == R.id.change_url_ctx_open_url) {
      openUrl();
      return true;
    } else if (resId == R.id.change_url_ctx_copy_url) {
      if (websiteUrl != null)
        AndroidUtils.copyToClipboard(this, websiteUrl);
      return true;
    } else if (resId == R.id.change_url_ctx_starting_url) {
      copyStartingUrl();
      return true;
    } else if (resId == R.id.change_url_ctx_run_foreground) {
      LiveViewActivity.start(this, jobId);
      return true;
    } else if (resId == R.id.change_url_ctx_delete_version) {
      deleteCurrentVersion();
      return true;
    } else if (resId == R.id.change_url_ctx_delete_other_versions) {
      deleteOtherVersions();
      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Only the two action-item views registered in registerContextMenus get a context menu.
    if (v.getId() == R.id.changes_menu_visit_www) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.change_url_ctx, menu);
    } else if (v.getId() == R.id.changes_menu_delete_version) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.change_delete_ctx, menu);
    }
  }

  public final void deleteCurrentVersion() {
    // A protected version only triggers the dialog; the menu is refreshed in both cases.
    Snapshot toJob = versionDiff.loadToVersion();
    if (toJob.isDeleted()) {
      showProtectedDialog();
    } else {
      deleteVersion(toJob);
    }

    updateMenu(optionsMenu);
  }

  @SuppressLint("StaticFieldLeak")
  public final void deleteOtherVersions() {
    if (checkerService == null || job == null)
      return;

    // With distinct versions the earlier one is deleted, so there is nothing to go back to.
    if (versionDiff.hasDistinctVersions())
      beforeButton.setEnabled(false);

    // In the background the to-version is kept by its time, and the from side is cleared to -1 if
    // it pointed at another version so loadVersions picks again; onPostExecute then refreshes the
    // index and rebuilds the diff.
    new AsyncTask<Void, Void, Void>() {
      @Override
      public Void doInBackground(Void... args) {
        Snapshot keepRun = versionDiff.loadToVersion();
        checkerService.deleteOtherVersions(job, keepRun.getTime());
        if (versionDiff.getFromVersion() != keepRun.getId())
          versionDiff.setFromVersion(-1);

        try {
          versionDiff.loadVersions();
        } catch (PageDiffTracker.NoVersionsException exr) {
          showErrorDialog();
        }

        return null;
      }

      @Override
      public void onPostExecute(Void result) {
        updateVersionIndex();
        reloadDiff();
      }
    }.execute();
  }

  public final void deleteVersion(Snapshot toJob) {
    // Hands the snapshot to onJobResult, clears the to side and clears the from side only if it
    // held the same id; loadVersions then reselects, and with no versions left the dialog shows
    // and no reload follows.
    disableNavButtons();

    int deletedVersion = toJob.getId();
    checkerService.onJobResult(toJob);

    versionDiff.setToVersion(-1);
    if (versionDiff.getFromVersion() == deletedVersion)
      versionDiff.setFromVersion(-1);

    try {
      versionDiff.loadVersions();
    } catch (PageDiffTracker.NoVersionsException exr) {
      showErrorDialog();
      return;
    }

    reloadDiff();
  }

  public final void exportZip() {
    // Without pro or the export feature, AppLinks.launchXp opens with a source tag instead of
    // exporting; the CSV export below follows the same gate with its own feature.
    if (preferences.isProUnlocked() || preferences.hasFeature(CertificateOptions.Feature.EXPORT_VERSIONS)) {
      String message = getString(R.string.export_notification_progress_ticker);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      ZipExportTask task = new ZipExportTask(store, AppLinks.getExportDir(this), this);
      task.execute(job);
    } else {
      AppLinks.launchXp(this, "export_zip", false);
    }
  }

  public final void exportCsv() {
    if (preferences.isProUnlocked() || preferences.hasFeature(CertificateOptions.Feature.EXPORT_NUMBERS_AS_CSV)) {
      String message = getString(R.string.export_notification_progress_ticker);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      CsvExportTask task = new CsvExportTask(store, AppLinks.getExportDir(this), this);
      task.execute(job);
    } else {
      AppLinks.launchXp(this, "export_csv", false);
    }
  }

  /**
   * Connection callback that stores the service and its result store and then starts the first
   * load.
   */
  public ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      checkerService = ((CheckerService.LocalBinder) binder).getService();
      store = checkerService.getJobResults();
      loadVersionData();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      checkerService = null;
    }
  };

  /**
   * Builds diff markup in the background and renders it only if no newer reloadDiff has started.
   */
  public class DiffTask extends AsyncTask<PageDiffTracker, Void, CharSequence> {
    public final int requestId;

    public DiffTask(int id) {
      requestId = id;
    }

    @Override
    public CharSequence doInBackground(PageDiffTracker... params) {
      // Checks for staleness early so no diff is computed for an outdated request.
      if (requestId != loadCounter.get()) {
        return null;
      }

      if (params == null)
        throw new IllegalArgumentException("params == null");
      PageDiffTracker vdv = params[0];
      if (vdv == null)
        throw new IllegalArgumentException("vdv == null");

      Difference difference = vdv.getDifference();

      // Another load may have started while the diff was calculated; only the last one is shown.
      if (requestId != loadCounter.get()) {
        return null;
      }

      // Alternate colours are used, and the dark palette follows night mode.
      DiffMarkup markup = new DiffMarkup(difference);
      markup.setAltColors(true);
      markup.setDarkTheme(isNightMode());
      boolean canCollapse = proVersion || preferences.hasFeature(CertificateOptions.Feature.DIFF_COLLAPSE);
      // Trimming is set up only when collapse is allowed and enabled for the job, the versions
      // differ, the difference is not identical and the markup reports that collapsing is
      // worthwhile.
      boolean shouldSetupTrim = canCollapse
              && job.getCollapseDiffContext()
              && vdv.hasDistinctVersions()
              && !difference.isIdentical()
              && markup.shouldCollapse();
      if (shouldSetupTrim) {
        markup.setExpandable(true);
        markup.addTrimListener(ChangesActivity.this);
        markup.computeTrim(DiffContextTrimmer.largeSettings);
      }

      // A failure is logged and null returned, and onPostExecute then re-enables the buttons and
      // menu without rendering.
      try {
        markup.updatePlainText();
      } catch (Exception exr) {
        Logger2.logError(289628923598L, "diff-calc m", exr);
        return null;
      }

      if (requestId != loadCounter.get()) {
        return null;
      }

      return markup.buildMarkup(diffLinksEnabled);
    }

    @Override
    public void onPostExecute(CharSequence markup) {
      // Stale results are discarded; null from the current request means the build failed, so the
      // controls are restored from the tracker.
      if (requestId != loadCounter.get())
        return;
      if (markup == null) {
        afterButton.setEnabled(versionDiff.hasNext());
        beforeButton.setEnabled(versionDiff.hasPrevious());
        updateMenu(optionsMenu);
        return;
      }

      renderDiff(markup);
    }

    @Override
    public void onPreExecute() {
      // For the current request the menu is disabled while the diff is built; renderDiff or the
      // failure path enables it again.
      if (requestId != loadCounter.get())
        return;

      setMenuItemsEnabled(false);
    }
  }
}
