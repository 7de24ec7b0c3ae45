/*
 * Runs the main job list screen. It starts and binds the checker service, then builds a
 * drag-sortable list adapter from the service's jobs and keeps it current through local
 * broadcasts, a one-minute timer and background AsyncTasks. Any background work that touches the
 * service first waits on the serviceReady latch, which onServiceConnected opens. Results from the
 * record, tracker settings and settings screens come back through onActivityResult under request
 * codes 1, 2 and 3, which start LoadJobTask, SaveJobSettingsTask, or a refresh or restart. On each
 * resume the screen runs the consent, language and update dialog chain, shows at most one banner
 * from a fixed priority chain, and registers receivers and a timer that onPause removes again.
 */
package me.weltevo.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.mobeta.android.dslv.DragSortListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.util2.BrowserLauncher;
import app.db.IconCache;
import app.contextmenu.ContextMenuBuilder;
import app.contextmenu.ContextMenuDialog;
import app.features.CertificateOptions;
import app.keystore.CryptoUtils;
import app.keystore.KeyStore2;
import app.net.RateLimiter;
import me.weltevo.macros.MacroStore;
import me.weltevo.service.ServiceState;
import app.support.AnalyticsLogger;
import app.support.AppLinks;
import app.support.AppSettings;
import app.support.UsageTracker;
import app.ui.JobListAdapter;
import app.ui.ToolbarActivity;
import app.updates.Updater;
import app.util.AppConfig;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.TextUtils2;

import me.weltevo.R;
import me.weltevo.android.LanguageDialog;
import me.weltevo.android.MasterPasswordController;
import me.weltevo.android.PendingHighlight;
import me.weltevo.android.PersistedDialog;
import me.weltevo.android.RecycleBinDialog;
import me.weltevo.android.TermsDialog;
import me.weltevo.android.UpdateDialog;
import me.weltevo.jobs.AppState;
import me.weltevo.jobs.Job;
import me.weltevo.service.CheckerService;

public class JobsActivity extends ToolbarActivity {
	public static String loggerName = "webchangealert::jobs";
	/**
	 * Count of jobs the service reports at priority 600, filled in on connect only on Android S
	 * and later; while it is null or zero, showExactAlarmBanner shows nothing.
	 */
	public static Integer exactAlarmJobs;
	/**
	 * Static so that it survives the task being cleared and the activity being recreated by
	 * launchWithJob; it is read and cleared once by handleIntentJobId.
	 */
	public static String pendingJobId;
	/**
	 * Checked and reset at the start of onResume, which then finishes this instance and starts it
	 * again with the same intent.
	 */
	public static boolean restartRequested;
	/**
	 * Static so the list position carries over when the activity restarts itself; null means no
	 * row was on screen when it was saved, and then restoreScrollPosition does nothing.
	 */
	public static Integer savedScrollTop;
	public static int savedScrollPosition;
	
	/**
	 * Starts at one and is counted down once in onServiceConnected. After that, await returns at
	 * once for the rest of this instance's life, even if the service later disconnects.
	 */
	public final CountDownLatch serviceReady = new CountDownLatch(1);
	public View newJobButton;
	public SwitchCompat appSwitch;
	public boolean showIntro2;
	public Logger logger;
	public JobListAdapter jobAdapter;
	public DragSortListView jobListView;
	public View emptyHint;
	public Snackbar snackbar;
	public SwipeRefreshLayout refreshLayout;
	/**
	 * Written on the UI thread and read by isServiceReady on worker threads, which logs a timeout
	 * only while the screen is showing.
	 */
	public volatile boolean visible;
	public IconCache iconCache;
	public BroadcastReceiver checkedReceiver;
	public BroadcastReceiver updateReceiver;
	public BroadcastReceiver prefsReceiver;
	public BroadcastReceiver serviceReceiver;
	public Timer refreshTimer;
	/**
	 * Change count of the service that the adapter last reflected. Starting at -1 makes the first
	 * RefreshCountTask see a change unless setupAdapter has already stored the real count.
	 */
	public volatile int lastDataVersion = -1;
	public Job selectedJob;
	public View selectedView;
	/**
	 * Set only while updateStatus sets the app switch in code, so that onAppSwitchChanged ignores
	 * that change instead of treating it as a user toggle.
	 */
	public boolean updatingMenu;
	/**
	 * Snapshot of the selected job's isUpdated flag, taken when the context menu opens; the
	 * refresh item uses it instead of asking the job again.
	 */
	public volatile boolean selectedJobRunning;
	/**
	 * Id returned by the last runSyncCheck. The checked receiver compares incoming check ids
	 * against it, and the cancel action passes it back to the service.
	 */
	public int checkCount;
	/**
	 * Every dialog whose lifetime this screen manages. Callers add to it under its own lock
	 * because some dialogs are added from posted runnables; dismissDialogs closes and clears it on
	 * pause.
	 */
	public final List<Dialog> dialogs = new ArrayList<>();
	public ContextMenuDialog contextPopup;
	/**
	 * One worker thread, so the RefreshCountTask runs started by refreshState are queued and never
	 * overlap each other; it is shut down in onDestroy.
	 */
	public Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Set on connect and reset to null on disconnect. Background tasks either read it once into a
	 * local or rely on isServiceReady, since it can change between reads.
	 */
	public volatile CheckerService checkerService;
	public ServiceConnection serviceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cast the IBinder instance returned from onBind()
			checkerService = ((CheckerService.LocalBinder) service).getService();
			// Released before anything else so worker threads blocked in isServiceReady can go on
			// while the UI setup below is still running.
			serviceReady.countDown();
			
			// When a job id is waiting and the terms are already accepted, recording starts right
			// away and the adapter setup below is skipped; LoadJobTask later builds the adapter
			// through ensureAdapterSync.
			if (handleIntentJobId())
				return;
			
			// The list screen is not recording; startCheckJob turns recording on again before
			// opening the record screen.
			checkerService.setRecording(false);
			setupAdapter();
			updateEmptyView();
			showPasswordDialog();
			updateStatus();
			// Stored in the static field so that showExactAlarmBanner, called from onResume, can
			// use the count without the service.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				exactAlarmJobs = checkerService.getJobsAtPriority(600).size();
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			checkerService = null;
		}
	};
	
	/**
	 * Opens this activity in a new task and starts recording the given url once the service is bound.
	 */
	public static void launchWithJob(Context context, String jobId) {
		// The id is kept in a static field rather than in the intent, and it is consumed only
		// after the service is bound.
		pendingJobId = jobId;
		Intent startIntent = new Intent(context, JobsActivity.class);
		// Clearing the task drops any existing instance, so the fresh activity binds the service
		// and then reads pendingJobId.
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(startIntent);
	}
	
	/**
	 * Only raises a flag; the restart itself happens the next time onResume runs.
	 */
	public static void requestRestart() {
		restartRequested = true;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		logger = Logger.getLogger(JobsActivity.loggerName);
		super.onCreate(savedInstanceState);
		setNavigateUpEnabled(false);
		setToolbarLayout(R.layout.toolbar_jobs);
		setMenuHelpEnabled(true);
		this.iconCache = IconCache.getInstance(getApplicationContext());
		
		// Compares the version last seen on this screen with the installed one, and stores the new
		// one before checking whether the intro is needed, so the check runs once per upgrade.
		int lastVersion = preferences.getSavedVersion("main");
		if (lastVersion < preferences.getVersionCode()) {
			preferences.saveKnownVersion("main");
			checkIntroNeeded(lastVersion, preferences.getVersionCode());
		}
		
		// Combined with OR so that a true already set by checkIntroNeeded is not lost when the
		// language check returns false.
		this.showIntro2 |= preferences.updateSystemLanguage();

		setContentView(R.layout.activity_jobs);
		jobListView = (DragSortListView) findViewById(R.id.jobs_jobsView);
		emptyHint = findViewById(R.id.jobs_jobsView_hint);
		registerForContextMenu(jobListView);
		newJobButton = findViewById(R.id.jobs_newJobButton);
		appSwitch = (SwitchCompat) findViewById(R.id.toolbar_app_switch);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.jobs_jobsView_refresh);
		refreshLayout.setColorSchemeResources(R.color.layout_color,
			R.color.layout_color_lighter,
			R.color.layout_color_yellowish,
			R.color.layout_color_lighter);
		refreshLayout.setOnRefreshListener(() -> refreshJobs());
		// Lets the pull-to-refresh gesture start only when the list is scrolled to its top and the
		// drag-sort list has not taken the touch, so dragging a row never triggers a refresh.
		refreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback()
		{
			public boolean canChildScrollUp(SwipeRefreshLayout v, View child)
			{
				return jobListView.canScrollVertically(-1) || jobListView.listViewIntercepted();
			}
		});
		
		// Registered here and removed in onDestroy, unlike the other three receivers, which live
		// from onResume to onPause; a check-all run that ends while paused still stops the
		// spinner.
		registerCheckedReceiver();
		setupClickListeners();
		
		this.visible = true;
		// Binding completes asynchronously in onServiceConnected, which is also where the adapter
		// gets built.
		CheckerService.startAndBind(this, serviceConnection);
	}
	
	public void checkIntroNeeded(int lastVersion, int versionCode)
		{
			// Only an upgrade from a saved version above 0 and below 42 asks for the second intro;
			// a saved version of 0 or less does not.
			if (lastVersion > 0 && lastVersion < 42)
			{
				showIntro2 = true;
			}
		}
	
	public final void setupClickListeners() {
		newJobButton.setOnClickListener(v -> onNewJobClick(v));
		
		if (appSwitch != null)
			appSwitch.setOnCheckedChangeListener((b, v) -> {
				onAppSwitchChanged(b, v);
			});
	}
	
	private void onNewJobClick(View v) {
		startCheckJob(null);
	}
	
	private void onAppSwitchChanged(CompoundButton buttonView, boolean isChecked) {
		// True only while updateStatus is setting the switch from the stored preference.
		if (updatingMenu)
			return;
		
		AppSettings settings = this.preferences;
		if (isChecked) {
			settings.enableService();
			getMainApp().disableNotifications();
		} else {
			settings.disableService("main screen");
			getMainApp().enableNotifications();
		}
	}
	
	/**
	 * Listens for the service's local check broadcasts and reacts only to check-all runs, using
	 * the check-id extra (default -1) to tell the current run from older ones.
	 */
	public final void registerCheckedReceiver() {
		checkedReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				String checkType = intent.getStringExtra("check-type");
				if (!"check-all".equals(checkType))
					return;
				
				int checkId = intent.getIntExtra("check-id", -1);
				if (checkId < checkCount)
					// not last job check
					return;
					
				// Reached only for the current or a later run; it ends the spinner and removes the
				// checking banner that showCheckingBanner stored.
				JobsActivity.this.refreshLayout.setRefreshing(false);
				if (JobsActivity.this.snackbar != null)
					JobsActivity.this.snackbar.dismiss();
			}

		};
		IntentFilter filter = new IntentFilter("me.weltevo.checked");
		LocalBroadcastManager.getInstance(this).registerReceiver(checkedReceiver, filter);
	}
	
	/**
	 * Any preference change may alter the service-enabled flag or the network rules, so the switch
	 * and subtitle are rebuilt.
	 */
	public final void registerPrefsReceiver() {
		prefsReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				updateStatus();
			}

		};
		IntentFilter filter = new IntentFilter("me.weltevo.preferences_updated");
		LocalBroadcastManager.getInstance(this).registerReceiver(prefsReceiver, filter);
	}
	
	/**
	 * Registered in onResume and removed in onPause, so status changes made while paused are
	 * picked up by the updateStatus call in onResume instead.
	 */
	public final void registerServiceReceiver() {
		serviceReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				updateStatus();
			}

		};
		IntentFilter filter = new IntentFilter("me.weltevo.service_running_updated");
		LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, filter);
	}
	
	/**
	 * A general update broadcast triggers a background recount that always redraws the list.
	 */
	public final void registerUpdateReceiver() {
		updateReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				refreshState(true);
			}

		};
		IntentFilter filter = new IntentFilter("me.weltevo.update");
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
	}
	
	/**
	 * Stores the first visible adapter position and the pixel offset of the top child, the pair
	 * that setSelectionFromTop needs to restore the exact scroll.
	 */
	public final void saveScrollPosition() {
		savedScrollPosition = jobListView.getFirstVisiblePosition();
		View scrollView = jobListView.getChildAt(0);
		savedScrollTop = scrollView == null ? null : scrollView.getTop();
	}
	
	/**
	 * Asks the controller for an unlock dialog for the service's key store; a null result means
	 * there is nothing to show, so nothing is tracked.
	 */
	public final void showPasswordDialog() {
		KeyStore2 masterVault = checkerService.getKeyStore();
		AlertDialog dialog = new MasterPasswordController(masterVault, this).showUnlockDialog(null);
		if (dialog != null) {
			synchronized (dialogs) {
				dialogs.add(dialog);
			}
		}
	}
	
	@SuppressLint("NewApi")
	public final void restoreScrollPosition() {
		// Skipped when no row was visible at save time, leaving the list at its default position.
		if (savedScrollTop != null)
			jobListView.setSelectionFromTop(savedScrollPosition, savedScrollTop);
	}
	
	public final void showBackgroundRestrictedBanner() {
		CharSequence message = getString(R.string.jobs_background_restricted);
		Snackbar snackbar = Snackbar.make(JobsActivity.this.findViewById(R.id.jobs_root), message, Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction(R.string.action_fix, (v) -> openAppDetails(v));
		snackbar.show();
	}
	
	public final void showKilledBanner() {
		// Throttled through the rate limiter under the app-killed key with the arguments 1 and
		// 60000 ms, so repeated resumes do not keep stacking this banner.
		if (!RateLimiter.acquire("app-killed", 1, 60000L).isAllowed())
			return;
		
		// On Android M and later, battery optimization is offered as the fix first; only otherwise
		// does the health monitor decide between the no-autostart and killed messages.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isBatteryOptimized())
			showBatteryBanner();
		else {
			boolean noAutostart = getMainApp().getHealthMonitor().isNotAutoStarted();
			int stringId;
			if (noAutostart) {
				stringId = R.string.jobs_background_no_autostart;
				AnalyticsLogger.reportNotAutostartedToast();
			} else {
				stringId = R.string.jobs_background_killed;
				AnalyticsLogger.reportKilledToast();
			}
			Snackbar snackbar = Snackbar.make(JobsActivity.this.findViewById(R.id.jobs_root), stringId,
				Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction(R.string.action_help, (v) -> openAutostartHelp(noAutostart, v));
			snackbar.show();
		}
	}
	
	public final void showBatteryBanner() {
		CharSequence message = getString(R.string.jobs_background_battery_optimized);
		Snackbar snackbar = Snackbar.make(JobsActivity.this.findViewById(R.id.jobs_root), message, Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction(R.string.action_fix, (v) -> requestBatteryExemption(v));
		snackbar.show();
	}
	
	/**
	 * The resource string is used as a MessageFormat pattern with pending as its first argument;
	 * for example, with 3 active jobs the {0} placeholder becomes 3.
	 */
	public final void showCheckingBanner(int pending) {
		String menuCancelCheck = getString(R.string.action_checking_alerts);
		CharSequence message = MessageFormat.format(menuCancelCheck, pending);
		Snackbar snackbar = Snackbar.make(JobsActivity.this.findViewById(R.id.jobs_root), message, Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction(R.string.menu_context_cancel_check, (v) -> onRefreshCancelClicked(v));
		snackbar.show();
		// Kept in the field so the checked receiver can dismiss it when the last check of the run
		// reports back.
		this.snackbar = snackbar;
	}
	
	public final void showIntroDialog2(boolean force) {
		if (isFinishing())
			return;
			
		UsageTracker usageTracker = UsageTracker.getInstance(this);
		// Without force, the intro is skipped once the user has used the context menu
		// (onContextItemSelected records that) or while the list is empty.
		if (!force && (usageTracker.isContextMenuEnabled() || jobAdapter.isEmpty())) {
			return;
		}
		
		final PersistedDialog dialog = new PersistedDialog(this, R.string.jobs_contextmenu_introduction_title, R.string.jobs_contextmenu_introduction, "ctx");
		// The persisted dialog has its own once-only state under the ctx key; force bypasses it as
		// well.
		if (!force && !dialog.shouldShow())
			return;
		
		AlertDialog alertDialog = dialog.show();
		synchronized (dialogs) {
			dialogs.add(alertDialog);
		}
	}
	
	/**
	 * Returns true only when the banner was actually shown, so that onResume knows to skip the
	 * lower-priority banners.
	 */
	public final boolean showExactAlarmBanner() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
			return false;
		
		if (preferences.isProUnlocked() == false)
			return false;
		
		Integer exactJobs = JobsActivity.exactAlarmJobs;
		if (exactJobs == null || exactJobs.intValue() <= 0)
			// nothing to show
			return false;
		
		// Limited under the exact-alarm key with the arguments 3 and 3600000 ms, checked after the
		// cheap conditions so that those do not consume the limit.
		if (!RateLimiter.acquire("exact-alarm", 3, 3600000L).isAllowed())
			return false;
		
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// No banner is needed once the app may already schedule exact alarms.
		if (alarmManager.canScheduleExactAlarms())
			return false;
		
		CharSequence message = getString(R.string.jobs_exact_alarm_recommended);
		Snackbar snackbar = Snackbar.make(JobsActivity.this.findViewById(R.id.jobs_root), message, Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction(R.string.action_fix, (v) -> requestExactAlarmSettings(v));
		snackbar.show();
		
		return true;
	}
	
	/**
	 * Shows a remotely configured message at most within its click and dismiss budgets and its
	 * time window, and returns true only when it was shown.
	 */
	public final boolean handleRemoteSnack() {
		AppConfig.Message message = AppConfig.getMessage();
		if (message == null || message.msg == null)
			return false;
		
		String key = message.key;
		final String clickedLabel;
		if (key != null) {
			clickedLabel = key;
		} else {
			// A message without a key is identified by the first 8 hex characters of the MD5 of
			// its text, so the same text keeps the same counters.
			key = CryptoUtils.toHex(CryptoUtils.md5OfChars(message.msg)).substring(0, 8);
			// Analytics label built from the text: lower-cased, spaces turned into underscores,
			// then every non-letter removed and the result truncated with a limit of 10; for
			// example "Hi there" becomes "hithere".
			clickedLabel = StringUtils.truncate(message.msg.toLowerCase().replace(' ', '_').replaceAll("[^a-zA-Z]", ""), 10);
		}
		final String clickKey = "click_" + key;
		final String dissKey = "diss_" + key;
		
		UsageTracker usage = UsageTracker.getInstance(this);
		// Called here with 0 as a check before showing, and later with 1 after a click or swipe; a
		// false result from either counter hides the message.
		if (!usage.decrementKeyCount(clickKey, message.clicks, 0))
			return false;
		if (!usage.decrementKeyCount(dissKey, message.dismisses, 0))
			return false;
		
		long now = System.currentTimeMillis();
		// A zero or negative bound means that side of the window is open.
		if (message.fromMillis > 0L && now < message.fromMillis)
			return false;
		if (message.toMillis > 0L && now > message.toMillis)
			return false;
		
		Snackbar snackbar = Snackbar.make(JobsActivity.this.findViewById(R.id.jobs_root), message.msg, Snackbar.LENGTH_INDEFINITE);
		if (message.url != null) {
			String actionLabel = (message.action != null) ? message.action : getString(R.string.action_view);
			snackbar.setAction(actionLabel, (v) -> openSnackLink(message, usage, clickKey, clickedLabel, v));
		}
		snackbar.addCallback(new Snackbar.Callback()
		{
			@Override
			public void onDismissed(Snackbar snackbar, int event) {
				// Dismissals that happen because the screen paused or closed do not count against
				// the message.
				if (JobsActivity.this.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED)
					// not visible
					return;
					
				// Only a swipe counts as a dismissal; timeouts and action clicks come with other
				// event codes.
				if (event == Snackbar.Callback.DISMISS_EVENT_SWIPE) {
					usage.decrementKeyCount(dissKey, message.dismisses, 1);
					AnalyticsLogger.logAction("snack", "dis_" + clickedLabel);
				}
			}
		});
		
		snackbar.show();
		
		AnalyticsLogger.logAction("snack", "see_" + clickedLabel);
		return true;
	}
	
	/**
	 * Shares one counter for views and swipes: it is checked with 0 before showing, and viewing or
	 * swiping calls it with 3.
	 */
	public final void showPhoneInfoBanner(String messageKey, final String url) {
		UsageTracker usage = UsageTracker.getInstance(this);
		if (!usage.decrementKeyCount(messageKey, 5, 0))
			return;
		
		Snackbar snackbar = Snackbar.make(JobsActivity.this.findViewById(R.id.jobs_root), R.string.jobs_phone_information, Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction(R.string.action_view, (v) -> openPhoneInfo(url, usage, messageKey, v));
		snackbar.addCallback(new Snackbar.Callback()
		{
			@Override
			public void onDismissed(Snackbar snackbar, int event) {
				if (JobsActivity.this.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED)
					// not visible
					return;
					
				// Same lifecycle guard as the remote message, so swipes are counted only while the
				// screen is in the foreground.
				if (event == Snackbar.Callback.DISMISS_EVENT_SWIPE)
					usage.decrementKeyCount(messageKey, 5, 3);
			}
		});
		snackbar.show();
	}
	
	/**
	 * Does nothing without a configured URL.
	 */
	public final void showDeviceInfoBanner() {
		String deviceUrl = AppConfig.getString("device_info_url");
		if (StringUtils.isEmpty(deviceUrl))
			return;
		Uri uri = Uri.parse(deviceUrl);
		String param = uri.getQueryParameter("key");
		// For example, a URL ending in ?key=abc uses abc as the counter key, so each new URL key
		// gets a fresh budget; without the parameter the shared device_info key is used.
		String messageKey = (param != null) ? param : "device_info";
		showPhoneInfoBanner(messageKey, deviceUrl);
	}
	
	public final void showWifiVpnBanner() {
		CharSequence message = getString(R.string.jobs_wifi_vpn_metered);
		Snackbar.make(JobsActivity.this.findViewById(R.id.jobs_root), message, Snackbar.LENGTH_INDEFINITE).show();
	}
	
	public final void showHideNotificationBanner() {
		CharSequence message = getString(R.string.jobs_hide_service_notification);
		Snackbar snackbar = Snackbar.make(JobsActivity.this.findViewById(R.id.jobs_root), message, Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction(R.string.action_fix, (v) -> openPersistentNotificationSettings(v));
		snackbar.show();
	}
	
	public final void showConsentDialog() {
		// When the terms do not need to be shown, the startup flow continues at once; otherwise it
		// continues only from onAccept.
		if (TermsDialog.shouldShow(this) == false) {
			showStartupFlow();
			return;
		}
		
		// Declining or cancelling finishes the activity, and taps outside are disabled, so the
		// screen cannot be used without answering.
		AlertDialog dialog = new TermsDialog(JobsActivity.this) {
			public void onAccept(android.content.DialogInterface dialog) {
				super.onAccept(dialog);
				showStartupFlow();
			}
			
			public void onDecline(android.content.DialogInterface dialog) {
				JobsActivity.this.finish();
			}
		}.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				JobsActivity.this.finish();
			}
		});
		synchronized (dialogs) {
			dialogs.add(dialog);
		}
	}
	
	/**
	 * Consumes pendingJobId only once the terms are accepted; before that it stays pending for a
	 * later connect.
	 */
	public final boolean handleIntentJobId() {
		if (JobsActivity.pendingJobId == null)
			return false;
		
		if (TermsDialog.shouldShow(this))
			return false;
			
		final String jobId = pendingJobId;
		// Cleared before starting the job, so a second service connect cannot start the same job
		// again.
		JobsActivity.pendingJobId = null;
		startCheckJob(jobId);
		return true;
	}
	
	/**
	 * Shows the language dialog once when the intro flag is set, and the update dialog otherwise,
	 * so both never appear in the same pass.
	 */
	public final void showStartupFlow() {
		if (showIntro2)
		{
			showIntro2 = false;
			LanguageDialog languageDialog = new LanguageDialog(this);
			AlertDialog alert = languageDialog.show();
			synchronized (dialogs) {
				dialogs.add(alert);
			}
			languageDialog.addListener(new LanguageDialog.LanguageChangeListener()
			{

				// A language change recreates the activity with its current intent so the new
				// locale's resources load; the dialog is removed from the list first so onPause
				// does not touch it.
				public void onLocaleChanged(Locale prev, Locale locale)
				{
					alert.dismiss();
					synchronized (dialogs) {
						dialogs.remove(alert);
					}
					finish();
					startActivity(getIntent());
				}

			});
		} else
		{
			showUpdateDialog();
		}
	}
	
	/**
	 * selectedView is the row the context menu was opened on; without it the job is deleted with
	 * no animation.
	 */
	public final void deleteJobWithAnimation(Job job) {
		View view = JobsActivity.this.selectedView;
		if (view != null)
			animateRemoveJob(job, view);
		else
			deleteJob(job);
	}
	
	/**
	 * Removes the job in the service and in the adapter, then offers an undo snackbar that brings
	 * the job back through resumeJobs.
	 */
	public final void deleteJob(Job job) {
		this.checkerService.deleteJob(job);
		this.jobAdapter.removeJob(job);
		this.jobAdapter.notifyDataSetChanged();
		updateEmptyView();
		showDeletedSnack(job);
	}
	
	/**
	 * Runs from onPause: it dismisses only the dialogs still showing, then clears the list so
	 * finished dialogs are not kept.
	 */
	public final void dismissDialogs() {
		synchronized (dialogs) {
			for (Dialog visibleDialog : dialogs) {
				if (visibleDialog.isShowing())
					visibleDialog.dismiss();
				}
			dialogs.clear();
		}
		
		if (contextPopup != null)
		{
			contextPopup.dismiss();
			contextPopup = null;
		}
	}
	
	/**
	 * Lists finished jobs sorted by deadline, then by ordinal, then by id, in a recycle bin dialog
	 * whose buttons restore or delete the selection.
	 */
	public final void showRecycleBin() {
		List<Job> trash = checkerService.getFinishedJobs();
		Collections.sort(trash, new Comparator<Job>()
		{
			public int compare(Job job1, Job job2)
			{
				if (job1.getId() == job2.getId())
					return 0;
				
				int diff = TextUtils2.compareLongs(job1.getDeadline(), job2.getDeadline());
				if (diff == 0)
				{
					diff = TextUtils2.compareLongs(job1.getOrdinal(), job2.getOrdinal());
					if (diff == 0)
						diff = TextUtils2.compareLongs(job1.getId(), job2.getId());
				}
				return diff;
			}
		});
		// The adapter receives a copy of the sorted list and the sorted list itself.
		JobListAdapter adapter = new JobListAdapter(this, R.layout.element_checkjob, new ArrayList<Job>(trash), trash,
			checkerService, IconCache.getInstance(this));
		final RecycleBinDialog dialog = new RecycleBinDialog(JobsActivity.this, adapter);
		dialog.setTitle(R.string.jobs_menu_recycle_bin);
		dialog.setSelectable(false);
		dialog.setAllowRestore(true);
		dialog.setEditable(false);
		dialog.setNeutralButton(R.string.menu_context_delete, (d, which) -> deleteSelectedJobs(dialog, d, which));
		// With zero or one entry a select-all option has nothing to add, so it is hidden.
		if (trash.size() <= 1)
			dialog.setShowSelectAll(false);
		dialog.setPositiveButton(R.string.action_restore, new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(android.content.DialogInterface d, int which)
			{
				// An empty selection is ignored rather than sent to the service.
				Set<Job> selectedJobs = dialog.getSelectedJobs();
				if (!selectedJobs.isEmpty())
					checkerService.resumeJobs(selectedJobs);
			}
		});
		
		dialogs.add(dialog.show());
	}
	
	public final void openCacheView() {
		Intent intent = new Intent(this, CacheViewActivity.class);
		intent.putExtra("job", selectedJob.getId());
		startActivity(intent);
	}
	
	public final void openJobLog() {
		Intent intent = new Intent(this, JobLogActivity.class);
		intent.putExtra("jobid", selectedJob.getId());
		startActivity(intent);
	}
	
	private void requestExactAlarmSettings(View v) {
		Intent intent = new Intent();
		intent.setAction("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
	}
	
	private void requestBatteryExemption(View v) {
		Intent intent = new Intent();
		intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
	}
	
	private void onRefreshCancelClicked(View v) {
		if (checkerService != null)
			checkerService.cancelCheck(checkCount);
		refreshLayout.setRefreshing(false);
	}
	
	private void openPhoneInfo(String url, UsageTracker usage, String messageKey, View v) {
		startActivity(BrowserActivity.newIntent(JobsActivity.this, url));
		usage.decrementKeyCount(messageKey, 5, 3);
	}
	
	/**
	 * Opens the link either externally or in the in-app browser depending on the message, then
	 * counts the click against its budget and logs it.
	 */
	private void openSnackLink(AppConfig.Message message, UsageTracker usage, String key, String clickedLabel, View v) {
		if (message.browser)
			BrowserLauncher.viewUrl(JobsActivity.this, message.url);
		else
			startActivity(BrowserActivity.newIntent(JobsActivity.this, message.url));
		usage.decrementKeyCount(key, message.clicks, 1);
		AnalyticsLogger.logAction("snack", "opn_" + clickedLabel);
	}
	
	private void openAppDetails(View v) {
		// show app details
		Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Fills the vendor placeholder of the help URL with the device maker when it is known, then
	 * opens the URL in a chooser titled with the help label.
	 */
	private void openAutostartHelp(boolean warnNoAutostart, View v) {
		String autostartHelpUrl = AppConfig.getString("bg_kill_url");
		String vendor = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
		String[] knownVendors = new String[]
		{ "asus", "blackview", "google", "hmd-global", "htc", "huawei", "lenovo", "meizu", "nokia", "oneplus", "oppo", "realme", "samsung", "sony", "unihertz", "vivo", "wiko", "xiaomi" };
		// binarySearch needs the array sorted, so new entries must be added in alphabetical order
		// or lookups can fail. For example, a maker of "Samsung" becomes "samsung" and is found.
		if (Arrays.binarySearch(knownVendors, vendor) < 0)
			vendor = "";
		// replace changes every occurrence of the literal text vendor; for an unknown maker that
		// text is simply removed.
		autostartHelpUrl = autostartHelpUrl.replace("vendor", vendor);
		AnalyticsLogger.reportProblemToast(warnNoAutostart ? "no_autostart" : "killed", autostartHelpUrl);
		String actionHelpString = getString(R.string.action_help);
		BrowserLauncher.openUrlChooser(this, autostartHelpUrl, actionHelpString);
	}
	
	private void openPersistentNotificationSettings(View v) {
		Intent intent = AppLinks.channelSettingsIntent("persistent_notification");
		startActivity(intent);
	}
	
	private void openSilentTimeSettings() {
		// Every settings shortcut in this group passes 3 as the first argument; the second
		// argument varies by state.
		SettingsActivity.startSettingsWithFrequency(this, 3, 4);
	}
	
	private void openRoamingSettings() {
		SettingsActivity.startSettingsWithFrequency(this, 3, 1);
	}
	
	private void openMobileDataSettings(int frequency) {
		SettingsActivity.startSettingsWithFrequency(this, 3, frequency);
	}
	
	private void openWifiSettings(int frequency) {
		SettingsActivity.startSettingsWithFrequency(this, 3, frequency);
	}
	
	/**
	 * Permanently removes the jobs selected in the recycle bin; an empty selection makes no
	 * service call.
	 */
	private void deleteSelectedJobs(final RecycleBinDialog dialog, android.content.DialogInterface d, int which) {
		Set<Job> selectedJobs = dialog.getSelectedJobs();
		if (!selectedJobs.isEmpty())
			checkerService.removeJobs(selectedJobs);
	}
		
		/**
		 * Fades the row out over 1.5 seconds and deletes the job only when the fade ends, so the
		 * list does not change under the animation.
		 */
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public final void animateRemoveJob(final Job job, View view)
		{
			view.animate().setDuration(1500L).alpha(0.0F)
				.setListener(new Animator.AnimatorListener()
			{
				public void onAnimationStart(Animator animation)
				{
				}

				public void onAnimationRepeat(Animator animation)
				{
				}

				public void onAnimationEnd(Animator animation)
				{
					deleteJob(job);
					// Rows of a ListView are reused for other items, so the alpha is reset to keep
					// the next job shown in this view from staying invisible.
					view.setAlpha(1.0F);
				}

				public void onAnimationCancel(Animator animation)
				{
				}

			});
		}
	
	/**
	 * Request 1 comes from RecordActivity, 2 from tracker settings and 3 from the settings screen,
	 * matching the codes used when those screens are started here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from recording makes LoadJobTask add the job; any other result only resyncs
		// the service.
		if (requestCode == 1)
			loadJobs(resultCode == RESULT_OK);
		else if (requestCode == 2 && data != null) {
			int jobId = data.getIntExtra("job-id", -1);
			if (jobId == -1) {
				// A settings result without a job id cannot be applied to any job.
				throw new RuntimeException("changing tracker settings without jobid");
			}
			new SaveJobSettingsTask().execute(new Integer[] { jobId });
		} else if (requestCode == 3) {
			// Bit 0 of the settings result code requests a full restart, for example after a
			// change that needs new resources; otherwise preferences are broadcast and the list is
			// redrawn.
			if ((resultCode & 1) != 0) {
				// restart activity
				finish();
				startActivity(JobsActivity.this.getIntent());
			} else {
				getMainApp().broadcastPreferencesUpdated();
				refreshState(true);
			}
			
			// Applies the show-disabled preference, which the settings screen may have changed, to
			// the live adapter.
			if (jobAdapter != null) {
				boolean hideDisabled = !preferences.isShowDisabled();
				jobAdapter.setShowDeactivated(!hideDisabled);
			}
		}
	}
	
	/**
	 * Opens the record screen for a new job, or for the given URL when one is passed; the result
	 * returns under request code 1.
	 */
	public void startCheckJob(String urlString) {
		// Throttled under the button key with the arguments 1 and 2000 ms, against fast repeated
		// taps.
		if (!RateLimiter.acquire("button", 1, 2000L).isAllowed())
			return;
		// Any state left from an earlier recording is dropped before a new one starts.
		AppState.clearInstance();
		
		if (checkerService == null)
			return;
		checkerService.setRecording(true);
		// The set holds the given URL, or stays empty for a new job, and is passed to the
		// service's collectUrls.
		Set<String> cacheIds = new HashSet<String>(1);
		if (urlString != null)
			cacheIds.add(urlString);
		RecordActivity.startForResult(this, 1, urlString, checkerService.collectUrls(cacheIds));
		animateEnter();
	}
	
	/**
	 * Reports a restriction only on Android P and later and only while the service is enabled; a
	 * restriction on a disabled service needs no banner.
	 */
	public final boolean isBackgroundRestricted() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			return false;
		
		if (!preferences.isServiceEnabled())
			return false;
		
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		return am.isBackgroundRestricted();
	}
	
	/**
	 * True unless the system already exempts this package from battery optimizations.
	 */
	public final boolean isBatteryOptimized() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean ignoreOptimizations = powerManager.isIgnoringBatteryOptimizations(getPackageName());
		return !ignoreOptimizations;
	}
	
	/**
	 * The update dialog is given the shared dialog list so it is dismissed with the others on
	 * pause.
	 */
	public final void showUpdateDialog() {
		Updater updater = getMainApp().getUpdater();
		new UpdateDialog(this, updater, UsageTracker.getInstance(this)).showIn(dialogs);
	}
	
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls, such as the restart in onResume and isCallerForeground, then see
		// the latest intent.
		setIntent(intent);
	}
	
	/**
	 * Removes the receiver registered in onCreate, unbinds the connection made there and stops the
	 * refresh executor.
	 */
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(checkedReceiver);
		unbindService(serviceConnection);
		((ExecutorService) executor).shutdown();
		super.onDestroy();
	}
	
	/**
	 * Turns the recorded AppState into a job and adds it to the service in the background, asking
	 * for the master password first when the job has a deferred macro and the key store is locked.
	 */
	public class LoadJobTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Set just before the job is added; onPostExecute uses it to skip logging and redrawing
		 * when nothing was added.
		 */
		public volatile boolean loaded;
		public Job newJob;
		public final boolean forceCheck;
		public final boolean promptPassword;
		
		public LoadJobTask(boolean promptPassword, boolean forceCheck) {
			this.promptPassword = promptPassword;
			this.forceCheck = forceCheck;
		}
		
		// asks for the master password when the vault is locked; the task is restarted afterwards
		public boolean checkMasterPassword() {
			// promptPassword is true only for the first run from loadJobs, so a retried task never
			// prompts a second time.
			KeyStore2 masterVault = checkerService.getKeyStore();
			if (this.promptPassword && masterVault.isUnlocked() == false) {
				final MasterPasswordController passwordController = new MasterPasswordController(masterVault, JobsActivity.this);
				// The retry runs whatever the callback reports; the retried task does not prompt,
				// so a still-locked vault does not reopen the dialog.
				passwordController.setCallback((boolean passwordConfirmed) -> {
					retryCheck(passwordConfirmed);
				});
				String message = getString(R.string.notification_masterpassword_sensitive);
				runOnUiThread(() -> showMasterPasswordDialog(passwordController, message));
				return true;
			}
			return false;
		}

		private void showMasterPasswordDialog(final MasterPasswordController passwordController, String message) {
			AlertDialog dialog = passwordController.showUnlockDialog(message);
			if (dialog != null) {
				synchronized (dialogs) {
					dialogs.add(dialog);
				}
			}
		}
		
		private void retryCheck(boolean passwordConfirmed) {
			// AppState is not cleared on the password path, so the new task can rebuild the same
			// job from it.
			new LoadJobTask(false, this.forceCheck).execute(new Void[]{ });
		}
		
		/**
		 * The job is built from AppState before waiting for the service; the wait blocks this
		 * worker thread for up to 20 seconds.
		 */
		@Override
		public Void doInBackground(Void... params) {
			AppState state = AppState.getOrCreateInstance();
			newJob = state.toJob();
			if (!JobsActivity.this.isServiceReady())
				return null;
			checkerService.sync();
			checkerService.setRecording(false);
			// Removes the newjob extra so the held intent no longer carries it.
			if (getIntent() != null)
				getIntent().removeExtra("newjob");
			
			// A recording that did not return RESULT_OK ends here after the sync.
			if (!forceCheck)
				return null;
			
			// checkMasterPassword returns true once it has posted the unlock dialog; the task then
			// stops, and the dialog's callback starts a new one.
			if (state.hasDeferredMacro() && checkMasterPassword()) {
				return null;
			}
			
			this.loaded = true;
			checkerService.addJob(newJob, state.toVersion(), state.getMacros(),
				state.getTransform());

			// highlight job
			PendingHighlight.instance.update(newJob.getId());

			// The page cache entry is keyed by the new job's id as a string and holds the recorded
			// title and the current time.
			checkerService.getPageCache().put(String.valueOf(newJob.getId()), state.getTitle(),
				System.currentTimeMillis());
			
			if (state.getSnapshotBytes() != null) {
				iconCache.saveIcon(newJob, state.getSnapshotBytes());
			}
			// Cleared only after the job, title and icon have been saved, since all three come
			// from this state.
			AppState.clearInstance();
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			// Builds the adapter if onServiceConnected skipped it, which happens when a pending
			// job id was handled there.
			ensureAdapterSync();
			if (!this.loaded)
				return;

			AnalyticsLogger.logSearch(newJob.getAddress());
			JobsActivity.this.jobAdapter.notifyDataSetChanged();
			showIntroDialog2(false);
		}
	}
	
	/**
	 * Recounts the service's changes off the UI thread and redraws the list only when the count
	 * moved or the caller asked for a redraw.
	 */
	public class RefreshCountTask extends AsyncTask<Void, Void, Void>
	{
		public volatile boolean countChanged;
		/**
		 * Every call to refreshState in this class passes true, so those runs always redraw.
		 */
		public final boolean notifyAlways;
		
		public RefreshCountTask(boolean notifyAlways) {
			this.notifyAlways = notifyAlways;
		}
		
		public Void doInBackground(Void... params) {
			if (!isServiceReady())
				return null;

			// Read once into a local, since the field can be set to null by a disconnect after the
			// latch has opened.
			CheckerService service = checkerService;
			if (service == null) {
				return null;
			}
			
			service.sync();
			
			// The change count works as a data version: it is compared with the value stored by
			// setupAdapter or the last refresh.
			int dataVersion = service.getChangeCount();
			if (dataVersion != JobsActivity.this.lastDataVersion) {
				JobsActivity.this.lastDataVersion = dataVersion;
				countChanged = true;
			}
			return null;
		}
		
		public void onPostExecute(Void result) {
			// Nothing to redraw until the adapter exists.
			if (jobAdapter == null || !(countChanged || notifyAlways))
				return;
		
			JobsActivity.this.jobAdapter.notifyDataSetChanged();
			JobsActivity.this.updateEmptyView();
		}
	}
	
	/**
	 * Applies the saved tracker settings to each given job id and highlights the changed jobs.
	 */
	public class SaveJobSettingsTask extends AsyncTask<Integer, Void, Void>
	{
		public volatile boolean changed;
		
		public Void doInBackground(Integer... params) {
			if (!isServiceReady())
				return null;
			
			checkerService.sync();
			
			// Ids the service no longer knows are skipped.
			for (Integer jobId : params) {
				Job job = checkerService.findJobById(jobId);
				if (job == null) {
					continue;
				}
				
				// Read before the settings are applied so that a switch between enabled and
				// disabled can be detected.
				boolean wasDeactivated = job.getDeactivated();
				// Jobs whose settings did not change are neither rescheduled nor highlighted.
				if (TrackerSettingsActivity.applyPrefsToJob(job, JobsActivity.this)) {
					checkerService.reschedule(job);
					this.changed = true;
					
					// mark job
					PendingHighlight.instance.update(job.getId());
					
					// Only a real transition calls the service, in either direction; a job that
					// stays enabled or disabled needs no call.
					if (!wasDeactivated && job.getDeactivated()) {
						checkerService.disableJobs(Collections.singletonList(job));
					} else if (wasDeactivated && !job.getDeactivated()) {
						checkerService.enableJobs(Collections.singletonList(job));
					}
					
					checkerService.notifyJobsUpdated();
				}
			}
			
			AppState.clearInstance();
			return null;
		}
		
		public void onPostExecute(Void result) {
			if (jobAdapter != null) {
				// The adapter takes the highlight id that doInBackground stored, so the edited job
				// is marked.
				jobAdapter.setHighlightedId(PendingHighlight.instance.getJobId());
				jobAdapter.notifyDataSetChanged();
			}
			
			if (this.changed)
				Toast.makeText(JobsActivity.this, R.string.tracker_settings_saved, Toast.LENGTH_SHORT).show();
		}
	}
	
	public class ReorderJobsTask extends AsyncTask<Job, Void, Void>
	{
		/**
		 * Stores the jobs whose ordinals the drop listener renumbered; when the service is not
		 * ready, nothing is saved.
		 */
		public Void doInBackground(Job... params) {
			if (isServiceReady())
				checkerService.saveJobs(Arrays.asList(params));
			
			return null;
		}
		
		public void onPostExecute(Void result) {
			if (jobAdapter != null)
				jobAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs the count on the single-thread executor instead of AsyncTask's default, so timer,
	 * broadcast and resume refreshes queue behind each other.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void refreshState(boolean notifyAlways) {
		new RefreshCountTask(notifyAlways).executeOnExecutor(this.executor, new Void[]{ });
	}
	
	/**
	 * Synchronized so two callers cannot both see no adapter and build it twice; it only builds
	 * the adapter, it does not refresh it.
	 */
	public final synchronized void ensureAdapterSync() {
		if (jobAdapter == null)
			setupAdapter();
	}

	public final void updateEmptyView() {
		// Nothing to do when the hint's visibility already matches whether the list is empty.
		if (jobAdapter.isEmpty() == (emptyHint.getVisibility() == View.VISIBLE))
			return;
		
		// When the list becomes empty, the hint fades in over one second after a one-second delay;
		// when rows appear it is hidden at once.
		if (jobAdapter.isEmpty()) {
			emptyHint.setAlpha(0f);
			emptyHint.animate().setStartDelay(1000L).alpha(1f).setDuration(1000L);
		}
		this.emptyHint.setVisibility(jobAdapter.isEmpty() ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Replaces the platform context menu with a popup dialog built from the job_context menu
	 * resource, and stores the row, the job and its running state for the item handlers.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		int viewId = v.getId();
		AdapterView.AdapterContextMenuInfo info;
		if (viewId == R.id.jobs_jobsView) {
			info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			this.selectedView = info.targetView;
			this.selectedJob = jobAdapter.getItem(info.position);
			this.selectedJobRunning = this.selectedJob.isUpdated();
			
			ContextMenuBuilder contextMenu = new ContextMenuBuilder(this);
			MenuInflater menuInflater = new MenuInflater(this);
			menuInflater.inflate(R.menu.job_context, contextMenu);
			// The duplicate item stays only with advanced mode or the duplicate-alerts feature.
			if (!preferences.isAdvancedEnabled() &&
					!preferences.hasFeature(CertificateOptions.Feature.DUPLICATE_ALERTS))
				contextMenu.removeItem(R.id.jobs_ctx_duplicate);
			contextPopup = new ContextMenuDialog(this, contextMenu, selectedJob);
			Bitmap icon = iconCache.getIcon(selectedJob);
			if (icon != null)
				contextPopup.setIconBitmap(icon);
			contextPopup.setTitleText(selectedJob.getName());
			contextPopup.setListener(new ContextMenuDialog.ContextMenuListener()
			{

				public void onMenuItemSelected(MenuItem item, Object selection)
				{
					onContextItemSelected(item);
				}

				// The popup switch shows "activated", the job stores "deactivated", so the value
				// is inverted; the job is rescheduled before the service enables or disables it.
				public void onSwitchChanged(boolean activated)
				{
					if (jobAdapter != null) {
						PendingHighlight.instance.update(selectedJob.getId());
						jobAdapter.setHighlightedId(selectedJob.getId());
					}
					selectedJob.setDeactivated(!activated);
					checkerService.reschedule(selectedJob);
					if (activated)
						checkerService.enableJobs(Collections.singletonList(selectedJob));
					else
						checkerService.disableJobs(Collections.singletonList(selectedJob));
				}

			});
			// The switch is visible with advanced mode or the context-toggle feature.
			contextPopup.setSwitchVisible(preferences.isAdvancedEnabled() ||
				preferences.hasFeature(CertificateOptions.Feature.CONTEXT_ENABLE_TOGGLE));
			contextPopup.show();
		}
	}
	
	public boolean onContextItemSelected(MenuItem item)
		{
			System.out.println("on context item selected");
			UsageTracker usage = UsageTracker.getInstance(this);
			// Records that the context menu was used, which stops showIntroDialog2 from offering
			// its intro.
			usage.setContextMenuEnabled(true);
			// The selection is cleared after a delete so that later handlers do not act on the
			// removed job.
			if (item.getItemId() == R.id.jobs_ctx_delete)
			{
				deleteJobWithAnimation(selectedJob);
				selectedJob = null;
				return true;
			}
			// A job that was running when the menu opened is only marked pending with a feedback
			// toast; a job that was not running gets an immediate check.
			if (item.getItemId() == R.id.jobs_ctx_refresh)
			{
				// refresh job
				if (selectedJobRunning)
				{
					selectedJob.setPending(true);
					Toast.makeText(this, R.string.menu_context_cancel_check_feedback, Toast.LENGTH_SHORT).show();
					return true;
				}
				// Without a bound service the refresh is only logged as an error, and the item
				// still counts as handled.
				if (checkerService == null)
				{
					Error exc = new Error("checkerService == null");
					String throwKey = "refresh-checkerservice";
					Logger2.logError(8282380982999L, throwKey, exc);
				} else {
					checkerService.checkJobNow(selectedJob);
				}
				return true;
			}
			if (item.getItemId() == R.id.jobs_ctx_edit)
			{
				// launch trackersettings
				TrackerSettingsActivity.launchSettings(this, selectedJob, 2);
				return true;
			}
			// Copying can throw a MacroException; the unlock dialog is then offered instead.
			if (item.getItemId() == R.id.jobs_ctx_duplicate)
			{
				// duplicate tracker
				try {
					Job duplicate = checkerService.copyJob(selectedJob);
					PendingHighlight.instance.update(duplicate.getId());
				} catch (MacroStore.MacroException e) {
					showPasswordDialog();
				}
				return true;
			}
			if (item.getItemId() == R.id.jobs_ctx_cache) {
				openCacheView();
				return true;
			}
			if (item.getItemId() == R.id.jobs_ctx_log) {
				openJobLog();
				return true;
			}
			if (item.getItemId() == R.id.jobs_ctx_run_foreground) {
				LiveViewActivity.start(this, selectedJob.getId());
				return true;
			}
				
			return super.onContextItemSelected(item);
		}
	
	/**
	 * Returns false for ids not listed here, including the list option items whose own click
	 * listeners handle them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		
		if (menuId == R.id.action_settings) {
			SettingsActivity.startSettingsForResult(this, 3);
			return true;
		}
		
		// Shows the spinner first because refreshJobs does not; it turns the spinner off at once
		// when no job is active.
		if (menuId == R.id.jobs_refresh_all) {
			refreshLayout.setRefreshing(true);
			refreshJobs();
			return true;
		}
		
		if (menuId == R.id.action_about) {
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		
		if (menuId == R.id.action_rate_app) {
			AnalyticsLogger.logRating("main-menu");
			UsageTracker.getInstance(getApplicationContext()).postponeRateMeLong();
			AppLinks.openXpMarket(this, "main-menu");
			return true;
		}
		
		if (menuId == R.id.action_share_app) {
			AppLinks.shareApp(this);
			return true;
		}
		
		if (menuId == R.id.menu_help) {
			HelpActivity.startHelp(this, "jobs");
			return true;
		}
		
		// Without pro or the export feature, the tap opens the upgrade flow instead of the export
		// screen.
		if (menuId == R.id.action_export_all) {
			if (!this.preferences.isProUnlocked() &&
					!this.preferences.hasFeature(CertificateOptions.Feature.EXPORT_ALERTS))
				AppLinks.launchXp(this, "export", false);
			else 
				ExportActivity.launch(this);
			return true;
		}
		
		if (menuId == R.id.action_recycle_bin) {
			showRecycleBin();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Hides menu entries the user cannot use; each is both made invisible and removed, and the
	 * list options submenu is kept only in advanced mode.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate menu
		getMenuInflater().inflate(R.menu.jobs, menu);
		
		UsageTracker usageTracker = UsageTracker.getInstance(this);
		boolean advancedEnabled = preferences.isAdvancedEnabled();
		
		if (!usageTracker.isRatingEligible())
		{
			// remove 'rate'
			MenuItem rateItem = menu.findItem(R.id.action_rate_app);
			if (rateItem != null)
			{
				rateItem.setVisible(false);
				menu.removeItem(R.id.action_rate_app);
			}
		}

		// Export stays when advanced mode, the export feature or the experimental flag allows it.
		MenuItem export = menu.findItem(R.id.action_export_all);
		if (export != null && !advancedEnabled &&
				!this.preferences.hasFeature(CertificateOptions.Feature.EXPORT_ALERTS) &&
				!this.preferences.isExperimentalFeature()) {
			export.setVisible(false);
			menu.removeItem(R.id.action_export_all);
		}
		
		MenuItem recycleBin = menu.findItem(R.id.action_recycle_bin);
		if (recycleBin != null && !advancedEnabled &&
				!this.preferences.hasFeature(CertificateOptions.Feature.TRASH)) {
			recycleBin.setVisible(false);
			menu.removeItem(R.id.action_recycle_bin);
		}
		
		MenuItem listOptions = menu.findItem(R.id.jobs_list_options);
		if (listOptions != null) {
			if (!advancedEnabled) {
				listOptions.setVisible(false);
				menu.removeItem(R.id.jobs_list_options);
			} else {
				SubMenu listOptionsMenu = listOptions.getSubMenu();
				addNextCheckOption(listOptionsMenu);
				addDisabledAlertsOption(listOptionsMenu);
			}
		}
		
		return true;
	}

	/**
	 * Assumes the submenu contains the next-check item; its checkmark starts from the stored
	 * preference.
	 */
	public final void addNextCheckOption(SubMenu menu) {
		MenuItem nextCheckItem = menu.findItem(R.id.list_option_next_check);
		nextCheckItem.setChecked(preferences.isShowNextCheckTimeEnabled());
		nextCheckItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{

			public boolean onMenuItemClick(MenuItem item) {
				// The new value is the opposite of the current checkmark; it goes to the adapter,
				// the item and the preferences so all three agree.
				boolean showNextCheck = !item.isChecked();
				if (jobAdapter != null) {
					jobAdapter.setShowNextCheck(showNextCheck);
				}
				item.setChecked(showNextCheck);
				preferences.setShowNextCheckTime(showNextCheck);
				// Returning false lets normal menu dispatch continue; onOptionsItemSelected has no
				// branch for this id.
				return false;
			}

		});
	}

	/**
	 * Same toggle pattern as the next-check option, applied to showing deactivated jobs.
	 */
	public final void addDisabledAlertsOption(SubMenu menu) {
		MenuItem showDisabledItem = menu.findItem(R.id.list_option_disabled_alerts);
		showDisabledItem.setChecked(preferences.isShowDisabled());
		showDisabledItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{

			public boolean onMenuItemClick(MenuItem item) {
				boolean showDisabled = !item.isChecked();
				if (jobAdapter != null) {
					jobAdapter.setShowDeactivated(showDisabled);
				}
				item.setChecked(showDisabled);
				preferences.setShowDisabled(showDisabled);
				return false;
			}

		});
	}

	public void onResume() {
		// The restart is requested earlier through requestRestart, for example from another
		// screen.
		if (restartRequested) {
			restartRequested = false;
			finish();
			startActivity(getIntent());
		}
		// Read before anything else on resume, to decide whether the killed banner is a candidate
		// below.
		boolean appKilled = getMainApp().getHealthMonitor().wasRecentlyChecked();
		this.visible = true;
		super.onResume();
		
		// Every resume goes through the consent check, which leads into the language or update
		// dialogs once accepted.
		showConsentDialog();
		
		// Registered here and removed in onPause, so updates are handled only while the screen is
		// in front.
		registerUpdateReceiver();
		registerPrefsReceiver();
		registerServiceReceiver();
		
		// Banners in priority order: background restriction, then battery optimization (Android S
		// and later, once a tracker exists), then exact alarms, then killed or autostart, then a
		// remote message, then the notification hint or device info.
		if (isBackgroundRestricted()) {
			showBackgroundRestrictedBanner();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isBatteryOptimized() && UsageTracker.getInstance(this).getTrackersCreated() > 0) {
			// only once alerts were created
			showBatteryBanner();
		} else if (!showExactAlarmBanner()) {
			// The killed banner still has its own rate limit, so it may show nothing.
			if (appKilled) {
				showKilledBanner();
			} else if (!handleRemoteSnack()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
						isCallerForeground())
					showHideNotificationBanner();
				else
					showDeviceInfoBanner();
			}
		}
		
		refreshState(true);
		updateStatus();
		
		// A new timer is made on every resume because onPause cancels the old one and a cancelled
		// Timer cannot be reused. It fires at once and then every 60 seconds on its own thread.
		refreshTimer = new Timer();
		refreshTimer.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				logMessage("ui update");
				refreshState(true);
			}

		}, 0L, 60000L);
	}
	
	/**
	 * True only when the intent's caller extra is 1 and the fgservice-info counter allows it with
	 * a limit of 10; the counter is touched only when the caller matches.
	 */
	public final boolean isCallerForeground() {
		Intent launcherIntent = getIntent();
		return launcherIntent != null &&
				launcherIntent.getIntExtra("caller", -1) == 1 &&
				UsageTracker.getInstance(this).decrementKeyCount("fgservice-info", 10, 1);
	}
	
	public void onPause() {
		this.visible = false;
		dismissDialogs();
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		// Balances the three registrations made in onResume; the checked receiver stays registered
		// until onDestroy.
		manager.unregisterReceiver(updateReceiver);
		manager.unregisterReceiver(prefsReceiver);
		manager.unregisterReceiver(serviceReceiver);
		// Stops the periodic refreshes while the screen is hidden.
		refreshTimer.cancel();
		
		// Saved on every pause so that a restart through finish and startActivity lands at the
		// same scroll position.
		saveScrollPosition();
		
		super.onPause();
	}
	
	/**
	 * Sets the app switch and the toolbar subtitle from the service-enabled preference and, when
	 * the service is bound, from its reported state; some states also get a tap action that opens
	 * the matching settings.
	 */
	public final void updateStatus() {
		updatingMenu = true;

		boolean serviceEnabled = preferences.isServiceEnabled();
		// This setChecked also fires the switch listener, which sees updatingMenu and returns.
		if (this.appSwitch != null)
			this.appSwitch.setChecked(serviceEnabled);

		disableSubtitle();
		final String subtitleText;
		if (serviceEnabled == false) {
			subtitleText = getString(R.string.service_disabled_small);
		} else if (checkerService == null) {
			subtitleText = null;
		} else {
			ServiceState state = checkerService.getServiceState();
			switch (state) {
				case RUNNING:
					subtitleText = null;
					break;
				case DISABLED_SERVICE:
					subtitleText = getString(R.string.service_disabled_small);
					break;
				case OFFLINE:
					subtitleText = getString(R.string.service_disabled_offline);
					break;
				case DISABLED_WIFI:
					subtitleText = getString(R.string.service_disabled_wifi);
					// For example, with service bit 1 set the wifi action passes 2, otherwise 1;
					// the mobile data case below passes 3 or 1 the same way with bit 2.
					final int frequency = preferences.isServiceBit1Set() ? 2 : 1;
					setSubtitleAction("disabled_wifi", () -> openWifiSettings(frequency));
					break;
				case DISABLED_MOBILE_DATA:
					final int frequencym = preferences.isServiceBit2Set() ? 3 : 1;
					setSubtitleAction("disabled_metered", () -> openMobileDataSettings(frequencym));
					subtitleText = getString(R.string.service_disabled_mobile);
					break;
				case DISABLED_ROAMING:
					setSubtitleAction("disabled_roaming", () -> openRoamingSettings());
					subtitleText = getString(R.string.service_disabled_roaming);
					break;
				case DISABLED_WIFI_METERED:
					subtitleText = getString(R.string.service_disabled_metered);
					setSubtitleAction("disabled_metered", () -> showWifiVpnBanner());
					break;
				case CAPTIVE_WIFI:
					subtitleText = getString(R.string.checkresult_wificheckin);
					break;
				case SILENT_TIME:
					setSubtitleAction("silent_time", () -> openSilentTimeSettings());
					subtitleText = getString(R.string.service_silent_time);
					break;
				// A state without a case here stops the app instead of leaving the subtitle unset.
				default:
					throw new RuntimeException("Unknown state: " + state);
			}
		}
		
		// A null subtitle text is used for the running state and while the service is not bound.
		setSubtitle(subtitleText);
		updatingMenu = false;
	}
	
	/**
	 * Runs LoadJobTask with prompting on and records one tracker creation per call.
	 */
	public final void loadJobs(boolean forceCheck) {
		new LoadJobTask(true, forceCheck).execute(new Void[0]);
		
		UsageTracker.getInstance(this).recordTrackerCreated();
	}
	
	/**
	 * Starts one check of every active job; the spinner is turned off at once when none are
	 * active.
	 */
	public final void refreshJobs() {
		CheckerService service = checkerService;
		if (service == null)
			return;

		int pending = service.getActiveJobs().size();
		if (pending == 0) {
			JobsActivity.this.refreshLayout.setRefreshing(false);
			return;
		}

		// The returned id marks this run, so the checked receiver and the cancel action can tell
		// it from earlier runs.
		checkCount = service.runSyncCheck();
		showCheckingBanner(pending);
	}
	
	/**
	 * The undo action reuses resumeJobs, the same call the recycle bin uses to restore jobs, and
	 * highlights the job when it returns.
	 */
	public final void showDeletedSnack(Job deletedJob) {
		final Job job = deletedJob;
		CharSequence message = MessageFormat.format(this.getString(R.string.jobs_alert_deleted), job.getName());
		Snackbar snackbar = Snackbar.make(JobsActivity.this.findViewById(R.id.jobs_root), message, Snackbar.LENGTH_LONG);
		snackbar.setAction(getString(R.string.action_undo), new View.OnClickListener()
		{
			public void onClick(View v)
			{
				PendingHighlight.instance.update(job.getId());
				checkerService.resumeJobs(Collections.singletonList(job));
			}
		});
		snackbar.show();
	}
	
	/**
	 * Builds the list adapter from the service's jobs and wires taps, drag-to-reorder and
	 * swipe-to-delete; it needs a bound service and is called from onServiceConnected or
	 * ensureAdapterSync.
	 */
	public final void setupAdapter() {
		int dataVersion = checkerService.getChangeCount();
		boolean showNextCheck = preferences.isShowNextCheckTimeEnabled();
		final List<Job> jobs = checkerService.getAllJobs();
		// The adapter gets this copy plus the service's list; the drop listener below reorders the
		// service's list directly.
		List<Job> jobs2 = new ArrayList<>(jobs.size());
		jobs2.addAll(jobs);
		this.jobAdapter = (new JobListAdapter(this, R.layout.element_job, jobs2, jobs, checkerService, iconCache, preferences.isShowDisabled(), showNextCheck));
		jobAdapter.setHighlightedId(PendingHighlight.instance.getJobId());
		this.jobListView.setAdapter(this.jobAdapter);
		this.jobListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// While the context popup is open, row taps are ignored so a long press does not also
			// open the changes screen.
			if (contextPopup != null && contextPopup.isShowing())
				return;
			
			Job job = (Job) adapter.getItemAtPosition(position);
			Intent startIntent = new Intent(JobsActivity.this, ChangesActivity.class);
			startIntent.putExtra("job", job.getId());
			JobsActivity.this.startActivity(startIntent);
		}

		});
		DragSortListView.DropListener dropListener = new DragSortListView.DropListener()
		{
			// Positions are list view positions, which can differ from positions in the full list
			// when disabled jobs are hidden, so both jobs are looked up in the full list by
			// identity.
			public void drop(final int from, final int to)
			{
				if (from == to)
					// no change
					return;
				
				Job source = (Job)jobListView.getItemAtPosition(from);
				Job target = (Job)jobListView.getItemAtPosition(to);

				int movePos = jobs.indexOf(source);
				int targetPos = jobs.indexOf(target);

				// For example, jobs A,B,C,D with ordinals 1-4 and D dropped onto B: movePos 3,
				// targetPos 1, and the list becomes A,D,B,C.
				jobs.remove(movePos);
				jobs.add(targetPos, source);

				// update ordinal values
				int updateMin = Math.min(movePos, targetPos);
				// Only the moved range is renumbered, continuing from the ordinal of the job
				// before it. In the example, updateMin 1 and updateMax 4 start from A's ordinal 1,
				// giving D,B,C the ordinals 2,3,4.
				int updateMax = Math.max(movePos, targetPos) + 1;
				int ordCounter = (updateMin > 0) ? jobs.get(updateMin - 1).getOrdinal() : 0;
				List<Job> modified = jobs.subList(updateMin, updateMax);
				for (Job job : modified) {
					ordCounter++;
					job.setOrdinal(ordCounter);
				}
				
				// Syncs the service before the renumbered jobs are saved in the background.
				checkerService.sync();
				new ReorderJobsTask().execute(modified.toArray(new Job[0]));
				jobAdapter.notifyDataSetChanged();
			}

		};
		jobListView.setDropListener(dropListener);
		DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener()
		{
			// A swipe-removed row is deleted right away with the undo snackbar, without the fade
			// used for context menu deletes.
			public void remove(int which)
			{
				Job job = (Job)jobListView.getItemAtPosition(which);
				deleteJob(job);
			}
		};
		jobListView.setRemoveListener(removeListener);
		// Records the change count read at the start, so the next RefreshCountTask does not see
		// the same data as a change.
		this.lastDataVersion = dataVersion;
		// Restored after the adapter is set, because the saved position refers to rows of the new
		// list.
		restoreScrollPosition();
	}
	
	/**
	 * Blocks a worker thread until the service is connected, for at most 20 seconds, and returns
	 * whether it is.
	 */
	public final boolean isServiceReady() {
		// Waiting here on the UI thread would freeze the screen and could block
		// onServiceConnected, which runs on that same thread.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			throw new Error("using UI Thread");
		
		try {
			boolean isAvailable = this.serviceReady.await(20L, TimeUnit.SECONDS);
			// A timeout is logged only while the screen is visible; the caller then skips its
			// work.
			if (!isAvailable) {
				if (visible) {
					String throwKey = "service-not-available";
					RuntimeException exc = new RuntimeException("checker service still not available");
					Logger2.logError(8526782699L, throwKey, exc);
				}
				return false;
			}
			
			return true;
		} catch (InterruptedException exc) {
			Logger2.logError(45405920L, "interrupted-waiting", exc);
			return false;
		}
	}
	
	/**
	 * Used by the refresh timer to log each periodic update.
	 */
	public final void logMessage(String message) {
		logger.log(Level.INFO, message);
	}
}
