/*
 * Builds shared helpers once in onCreate and hands them out to the rest of the app through
 * getters. onCreate sets up analytics, the query manager and the unseen-changes store, migrates
 * settings and runs component setup, then starts an update check in the background. It registers a
 * settings-store listener that rebuilds shortcuts, notification channels and components whenever
 * pro access is reported. Preference changes go out as a local broadcast, and package add and
 * remove events are routed to XpAvailableReceiver. notificationHelper is created before that
 * listener is registered, because initialiseServices uses it.
 */
package me.weltevo.activity;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PatternMatcher;

import app.setup.ComponentSetup;

import app.updates.UpdateConfig;
import app.updates.UpdateSource;
import app.updates.Updater;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import app.updatecheck.UpdateListener;

import app.support.AnalyticsLogger;
import app.support.AppSettings;
import app.support.BackgroundMonitor;
import app.support.NotificationChannels;
import app.support.SettingsSync;
import app.support.ShortcutHelper;
import app.support.UsageTracker;

import app.util.AppConfig;
import app.util.Logger2;

import me.weltevo.R;
import me.weltevo.jobs.UnseenChangesStore;
import me.weltevo.service.XpAvailableReceiver;
import me.weltevo.tasker.QueryManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Global application holding shared helpers.
 */
public class MainApplication extends Application {

    public Updater updater;

    /* utility classes */
    public ShortcutHelper notificationHelper;
    public QueryManager taskerHelper;
    public UnseenChangesStore unseenStore;
    public UpdateConfig updateConfig;
    public BackgroundMonitor healthMonitor;

    /**
     * Volatile and filled lazily by getDataStore; onCreate makes the first fetch.
     */
    public volatile SettingsSync dataStore;
    /**
     * Only written through setInitialised in this class.
     */
    public volatile boolean initialised;

    /**
     * Runs from the settings-store listener with the reported pro flag.
     */
    private void initialiseServices(Boolean hasProAccess) {
        notificationHelper.refreshShortcuts();
        new NotificationChannels(this).createAllChannels();
        AnalyticsLogger.setProStatus(hasProAccess);
        ComponentSetup.refresh(true);
    }

    /**
     * A non-null previousVersion, from migrateSettings, marks an upgrade; it is passed with 171,
     * the same code configureUpdateInfo sets as the version.
     */
    public final void setupUpdater(UsageTracker usage, Integer previousVersion, AppSettings appSettings) {
        updater = new Updater(appSettings.getPrefs(), new UpdateListener(), new UpdateSource.UrlSource("https://updates.example/api/update"));
        configureUpdateInfo(usage.getGuid(), usage.getFirstUsedTime());
        updater.setConfig(updateConfig);
        if (previousVersion != null) {
            updater.setRequiredVersion(previousVersion, 171);
        }
        // Asks the update server off the main thread; the main screen offers what it answers.
        AsyncTask.execute(() -> {
            try {
                updater.check();
            } catch (IOException e) {
                Logger2.logError(2026121701L, "update-check", e);
            }
        });
    }

    /**
     * BUILD_TIME must hold a decimal long, or Long.parseLong throws during onCreate via
     * setupUpdater.
     */
    public final void configureUpdateInfo(String guid, long firstUsedTime) {
        updateConfig = new UpdateConfig();
        updateConfig.setPackageName("me.weltevo");
        updateConfig.setVersionCode(171);
        updateConfig.setBuildTime(Long.parseLong(this.getString(R.string.BUILD_TIME)));
        updateConfig.setSdkVersion(android.os.Build.VERSION.SDK_INT);
        updateConfig.setLanguage(Locale.getDefault().getLanguage());
        updateConfig.setManufacturer(android.os.Build.MANUFACTURER);
        updateConfig.setModel(android.os.Build.MODEL);
        updateConfig.setGuid(guid);
        updateConfig.setFirstUsedTime(firstUsedTime);
    }

    /**
     * Local broadcast, so only receivers registered in this process see it.
     */
    public void broadcastPreferencesUpdated() {
        Intent intent = new Intent("me.weltevo.preferences_updated");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public BackgroundMonitor getHealthMonitor() {
        return healthMonitor;
    }

    public Updater getUpdater() {
        return updater;
    }

    public ShortcutHelper getNotificationHelper() {
        return notificationHelper;
    }

    public QueryManager getTaskerHelper() {
        return taskerHelper;
    }

    public UnseenChangesStore getUnseenStore() {
        return unseenStore;
    }

    public SettingsSync getDataStore() {
        // Fetches the helper from AppSettings on the first call and returns the cached field
        // afterwards.
        if (dataStore == null) {
            synchronized (this) {
                dataStore = AppSettings.getInstance(getApplicationContext()).getHelper();
            }
        }

        return dataStore;
    }

    /**
     * Both toggles update the shortcut, then broadcast so listeners reread preferences.
     */
    public void enableNotifications() {
        notificationHelper.updateToggleShortcut(true);
        broadcastPreferencesUpdated();
    }

    public void disableNotifications() {
        notificationHelper.updateToggleShortcut(false);
        broadcastPreferencesUpdated();
    }

    public final void registerPackageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        // Matches any added or removed package whose name starts with me.weltevo.xp.
        intentFilter.addDataSchemeSpecificPart("me.weltevo.xp", PatternMatcher.PATTERN_PREFIX);
        XpAvailableReceiver receiver = new XpAvailableReceiver();
        // The receiver is registered on the application context and is never unregistered here.
        registerReceiver(receiver, intentFilter);
    }

    public void setInitialised(boolean initialized) {
        this.initialised = initialized;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Any analytics setup failure is swallowed so that startup continues.
        try {
            AnalyticsLogger.init(getApplicationContext());
        } catch (Throwable t) {
            // initialisation failures are ignored
        }

        taskerHelper = new QueryManager(this);

        final File rootDir = new File(getApplicationContext().getFilesDir(), "unseen.ser");
        unseenStore = new UnseenChangesStore(rootDir);

        UsageTracker usage = UsageTracker.getInstance(this);
        AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        AppConfig.load(getApplicationContext());

        // Defaults applied only on the first recorded run.
        if (usage.recordFirstRunIfNeeded()) {
            appSettings.enablePersistentNotification();
            appSettings.setShowNextCheckTime(true);
            AnalyticsLogger.trackSession(this, appSettings);
        }

        Logger2.getInstance().setTime(usage.getUid());

        AnalyticsLogger.collectUserStats(usage);

        // Null when no migration happened; ComponentSetup is told whether this start follows an
        // upgrade.
        Integer previousVersion = appSettings.migrateSettings();
        ComponentSetup.setup(previousVersion != null, appSettings);
        appSettings.applySavedLanguage(getApplicationContext());

        SettingsSync dataStore = getDataStore();
        setupUpdater(usage, previousVersion, appSettings);

        // The request is sent when the GPU optimisation flag is off or an update is due.
        if (!dataStore.shouldOptimizeGpu() || dataStore.isUpdateDue()) {
            dataStore.checkAndSendRequest(getApplicationContext());
        }

        notificationHelper = new ShortcutHelper(getApplicationContext());
        notificationHelper.refreshShortcuts();

        // From here on, each pro-access report reruns initialiseServices.
        dataStore.addListener(hasProAccess -> initialiseServices(hasProAccess));

        healthMonitor = new BackgroundMonitor(this);
        // Records this start and returns the wake state, which is only logged.
        BackgroundMonitor.WakeStatus totalRestarts = healthMonitor.onAppStart(System.currentTimeMillis());
        Logger2.logInfo("Bg health: " + totalRestarts);

        registerPackageReceiver();
    }

}
