/*
 * Sends app telemetry to Firebase Analytics and to the crash reporter, and acts as the Logger2
 * instance once init installs it. init must run first. It fills the static analytics and
 * crashReporter fields, sets analyticsReady and registers an instance with Logger2.setInstance.
 * Both the static helpers and the overridden instance methods rely on that shared state. Most
 * static helpers build a Bundle of string or int parameters, call analytics.logEvent, and pass any
 * Throwable to Logger2.logError, so telemetry failures do not reach callers. The instance
 * overrides forward keys, messages and errors to the crash reporter only while analyticsReady is
 * true.
 */
package app.support;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.crash.CrashReporter;
import app.net.StringDecoder;
import app.util.Clock;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.TextUtils2;
import app.util2.SignatureDigest;

import me.weltevo.R;
import me.weltevo.activity.JobsActivity;
import me.weltevo.android.AndroidUtils;

/**
 * Logging to Firebase Analytics
 */
public class AnalyticsLogger extends Logger2 {
    /**
     * Set true by init only after analytics and crashReporter are both assigned, and the instance
     * overrides check it before touching crashReporter. volatile makes that write visible to other
     * threads.
     */
    public static volatile boolean analyticsReady;
    public static FirebaseAnalytics analytics;
    public static CrashReporter crashReporter;
    /**
     * Filled by loadInstallSource and read by logLocale and trackSession, so loadInstallSource has
     * to run before either of them.
     */
    public static String installSource;

    /**
     * Emits bg_kept_alive at most once per 12 hours (43,200,000 ms). The first call only records
     * the time, because the starting value of -1 passes the <= 0 test. No event fires until a
     * later call finds more than 12 hours have passed since the last recorded time.
     */
    public static void reportKeepAlive() {
        long now = System.currentTimeMillis();
        if (lastKeepAliveTime <= 0) {
            lastKeepAliveTime = now;
        } else if (now - lastKeepAliveTime > 12L * 60 * 60 * 1000) {
            lastKeepAliveTime = now;
            logEventWithDevice("bg_kept_alive");
        }
    }

    public static void logLocale() {
        // Returns early when installSource starts with '0' and has no '1' after it. For example,
        // "0ab" returns because indexOf gives -1, while "01x" goes on because indexOf gives 1.
        if (installSource.startsWith("0") && installSource.indexOf('1') <= 0) {
            return;
        }
        Locale locale = Locale.getDefault();
        // Logs language and country joined by a slash, such as "en/US", as src, with the install
        // digest as target, under event id c5.
        logSourceTarget("c5", locale.getLanguage() + "/" + locale.getCountry(), installSource);
    }

    public static void reportAwoken() {
        logEventWithDevice("bg_awoken");
    }
    public static void reportKilled() {
        logEventWithDevice("bg_killed");
    }
    public static void reportKilledToast() {
        logEventWithDevice("bg_killed_toast");
    }
    public static void reportNotAutostarted() {
        logEventWithDevice("bg_not_autostarted");
    }
    public static void reportNotAutostartedToast() {
        logEventWithDevice("bg_not_autostarted_toast");
    }
    public static void reportProblemToast(String msg, String detail) {
        logEventWithDevice("bg_problem_toast", msg, detail);
    }
    public static void logAutostarted() {
        logEventWithDevice("bg_autostarted");
    }

    /**
     * Stores detail under key d and each extra under extra0, extra1 and so on, in argument order.
     */
    public static void logDetailEvent(String detail, String... extras) {
        try {
            Bundle params = new Bundle();
            params.putString("d", detail);
            for (int i = 0; i < extras.length; i++) {
                params.putString("extra" + i, extras[i]);
            }
            analytics.logEvent(new StringDecoder("JSHJS7vLLjJ9Q5xDNEJ0Kg==").decode(), params);
        } catch (Throwable e) {
            Logger2.logError(202011182136L, "event", e);
        }
    }

    public static void logSimpleEvent(String action) {
        logAction(action, null);
    }

    /**
     * Hyphens become underscores because Firebase event names allow only letters, digits and
     * underscores, so "message-shown" becomes "message_shown". A null target, as passed by
     * logSimpleEvent, is stored under key action as is.
     */
    public static void logAction(String action, String target) {
        try {
            logEventWithParam(action.replace('-', '_'), "action", target);
        } catch (Throwable e) {
            Logger2.logError(89269802342352L, "answers", e);
        }
    }

    /**
     * Adds manufacturer, device and system version to each event, plus the extras as extra0,
     * extra1 and so on. Unlike logAction, the id is used without hyphen replacement, so callers
     * pass underscore names such as bg_awoken.
     */
    public static void logEventWithDevice(String id, String... extras) {
        try {
            Bundle params = new Bundle();
            params.putString("manufacturer", Build.MANUFACTURER);
            params.putString("device", Build.DEVICE);
            params.putString("android", AndroidUtils.getSystemVersion());
            for (int i = 0; i < extras.length; i++) {
                params.putString("extra" + i, extras[i]);
            }
            analytics.logEvent(id, params);
        } catch (Throwable e) {
            Logger2.logError(89269802342352L, "answers", e);
        }
    }

    public static void logSearch(String term) {
        try {
            // Only the value returned by TextUtils2.getHost2 is logged as search_term, never the
            // raw term.
            term = TextUtils2.getHost2(term);
            logEventWithParam("search", "search_term", term);
        } catch (Throwable e) {
            Logger2.logError(892698092352L, "answers", e);
        }
    }

    public static void logEventWithParam(String id, String key, String value) {
        try {
            Bundle params = new Bundle();
            params.putString(key, value);
            analytics.logEvent(id, params);
        } catch (Throwable e) {
            Logger2.logError(202011182136L, "event", e);
        }
    }

    /**
     * Logs means and reason as two string parameters under a decoded event name.
     */
    public static void logMeansAndReason(String source, String means, String reason) {
        try {
            Bundle params = new Bundle();
            params.putString("means", means);
            params.putString("reason", reason);
            analytics.logEvent(new StringDecoder("JSHJS7FLyUvDS8VLv0svKg==").decode(), params);
        } catch (Throwable e) {
            Logger2.logError(202207142020L, "event", e);
        }
    }

    /**
     * Applies the same hyphen-to-underscore conversion as logAction before logging src and target.
     */
    public static void logSourceTarget(String id, String src, String target) {
        try {
            Bundle params = new Bundle();
            params.putString("src", src);
            params.putString("target", target);
            analytics.logEvent(id.replace('-', '_'), params);
        } catch (Throwable e) {
            Logger2.logError(8932488992L, "answers", e);
        }
    }

    /**
     * The value stays an int parameter rather than a string. For example, logWebViewFailures(3)
     * logs event wv_fails with value 3.
     */
    public static void logIntValue(String id, int value) {
        try {
            Bundle params = new Bundle();
            params.putInt("value", value);
            analytics.logEvent(id.replace('-', '_'), params);
        } catch (Throwable e) {
            Logger2.logError(8932488992L, "answers", e);
        }
    }

    /**
     * Setting a Firebase user property to null removes it. init calls this before setting fresh
     * properties so that values left from earlier sessions under these names do not linger. There
     * is no try/catch here; init's catch covers that call.
     */
    public static void clearUserProperties() {
        String[] names = new String[] {
                "activity", "can_rate", "days_trackers_created", "errorId", "errorMsg", "manufacturer", "page", "macro", "status", "trackers_created", "wv_creation_time", "yesterday_changes", "yesterday_checks", "yesterday_errors"
        };
        for (String name : names) {
            analytics.setUserProperty(name, null);
        }
    }

    public static void setCollectionEnabled(boolean enabled) {
        try {
            analytics.setAnalyticsCollectionEnabled(enabled);
        } catch (Throwable e) {
            Logger2.logError(202011182139L, "collect", e);
        }
    }

    @Override
    public void putString(String key, String value) {
        // Before analyticsReady, keys fall back to Logger2's own putString. After it, they go only
        // to the crash reporter as custom keys.
        if (analyticsReady) {
            crashReporter.setCustomKey(key, value);
        } else {
            super.putString(key, value);
        }
    }

    @Override
    public void print(String message) {
        // Messages are dropped until analyticsReady is set, and after that they become crash
        // reporter log lines.
        if (analyticsReady) crashReporter.log(message);
    }

    @Override public void printError(long id, String message, Throwable extra) {
        // A new RuntimeException is used when no Throwable is given, so the report still carries
        // the calling stack. A throwable with no frames gets the current stack through
        // fillInStackTrace. errorId and errorMsg are stored before recordException so that they
        // accompany the recorded exception.
        Throwable t = extra != null ? extra : new RuntimeException();
        StackTraceElement[] frames = t.getStackTrace();
        if (frames == null || frames.length <= 0) {
            t.fillInStackTrace();
        }
        putLong("errorId", id);
        if (message != null) putString("errorMsg", message);
        if (analyticsReady) crashReporter.recordException(t);
    }

    public static void logTrackedEvent() {
        logSimpleEvent(new StringDecoder("JSHJy67Lssu+y0Jy8S3zlio=").decode());
    }

    public static void logMessageShown(String message) {
        // The message is shortened by StringUtils.ellipsize with a limit of 15 before being logged
        // as the target of message_shown.
        logAction("message_shown", StringUtils.ellipsize(message, 15).toString());
    }

    public static void logRating(String from) {
        logEventWithParam("rating", "from", from);
    }

    /**
     * All three steps share one catch, so a failure while showing the toast also skips the
     * JobsActivity restart request.
     */
    public static void logMeansAndFinish(String source, String means, Context context) {
        try {
            logEventWithParam(new StringDecoder("JSHJy75LuUuxS8lLw0vFS79LLyo=").decode(), "means", means);
            Toast.makeText(context, notificationTextId() - 8, Toast.LENGTH_LONG).show();
            JobsActivity.requestRestart();
        } catch (Throwable e) {
            Logger2.logError(892698092352L, "answers", e);
        }
    }

    public static void logXpLink(String src) {
        try {
            logEventWithParam("xp_link", "from", src);
        } catch (Throwable e) {
            Logger2.logError(892698092352L, "answers", e);
        }
    }

    @Override
    public void logEvent(String id, String value) {
        // Instance path for Logger2 events. It delegates to logAction, so the id gets hyphen
        // conversion and the value becomes the action parameter.
        logAction(id, value);
    }

    /**
     * The base class records the time first. Once ready, the same time as a decimal string becomes
     * the user id for both the crash reporter and analytics, and the wa_user_id property; the
     * current locale is attached as a key. Nothing extra is sent before analyticsReady.
     */
    @Override
    public void setTime(long time) {
        super.setTime(time);
        if (analyticsReady) {
            String id = String.valueOf(time);
            crashReporter.setUserId(id);
            crashReporter.setCustomKey("locale", Locale.getDefault().toString());
            analytics.setUserId(id);
            analytics.setUserProperty("wa_user_id", id);
        }
    }

    public AnalyticsLogger() {
        enabled = false;
    }

    public static void collectUserStats(UsageTracker usage) {
        // Collection is switched on only when the terms-signed time is positive. Stats go through
        // whatever Logger2 instance is current, and three of them are also copied as string user
        // properties. Only that copying step is guarded here.
        setCollectionEnabled(usage.getTermsSignedTime() > 0);
        Logger2 logger = Logger2.getInstance();

        logger.putDate("installed", usage.getFirstUsedTime());
        logger.putInt("first_version", usage.getStoredVersion());
        logger.putInt("current_version", 171);
        logger.putInt("trackers_created", usage.getTrackersCreated());
        logger.putInt("days_trackers_created", usage.getTrackersDaysCreated());
        logger.putBoolean("can_rate", usage.isRatingEligible());
        logger.putBoolean("stable_user", usage.isLongTermUser());
        try {
            analytics.setUserProperty("installed",  String.valueOf(usage.getFirstUsedTime()));
            analytics.setUserProperty("first_version",  String.valueOf(usage.getStoredVersion()));
            analytics.setUserProperty("stable_user", String.valueOf(usage.isLongTermUser()));
        } catch (Throwable e) {
            Logger2.logError(202011182139L, "collect", e);
        }
    }

    /**
     * The logger is created first but installed through Logger2.setInstance only after every
     * property call has succeeded. Any Throwable, including a BUILD_TIME resource that is not a
     * valid long, is swallowed, and the previous Logger2 instance stays in place.
     */
    public static void init(Context context) {
        AnalyticsLogger logger = new AnalyticsLogger();
        try {
            analytics = FirebaseAnalytics.getInstance(context);
            crashReporter = CrashReporter.getInstance();
            AnalyticsLogger.analyticsReady = true;

            AppSettings settings = AppSettings.getInstance(context);
            clearUserProperties();
            analytics.setUserProperty("src", "Web");

            analytics.setUserProperty("android_sdk_int", Integer.toString(Build.VERSION.SDK_INT));
            analytics.setUserProperty("device_brand", Build.BRAND);
            analytics.setUserProperty("device_manufacturer", Build.MANUFACTURER);
            analytics.setUserProperty("device_model", Build.MODEL);
            long date = Long.parseLong(context.getString(R.string.BUILD_TIME));
            // A BUILD_TIME of 0 falls back to the current time before it is converted to the UTC
            // stamp.
            date = date == 0 ? System.currentTimeMillis() : date;
            date = toDateStamp(date);
            analytics.setUserProperty("build_date", String.valueOf(date));

            String lang = settings.getLanguage2();
            analytics.setUserProperty("language", lang);

            Logger2.setInstance(logger);
            // logEvents is false, so startup only stores yesterday's counters and fires no events.
            logYesterdayStats(settings.getYesterdayChecks(), settings.getYesterdayChanges(), settings.getYesterdayErrors(), false, settings.isAdvancedEnabled());
        } catch (Throwable e) {
        }
    }

    /**
     * The counters always go to the current Logger2 instance. The three events fire only when
     * logEvents is true and changesYesterday is not negative. Each event has its own try, so one
     * failure does not block the others, and each carries the raw amount plus its bucketCount
     * label.
     */
    public static void logYesterdayStats(int checksYesterday, int changesYesterday, int errorsYesterday, boolean logEvents, boolean isAdvanced) {
        Logger2 logger = Logger2.getInstance();
        logger.putInt("yesterday_checks", checksYesterday);
        logger.putInt("yesterday_changes", changesYesterday);
        logger.putInt("yesterday_errors", errorsYesterday);
        if (logEvents && changesYesterday >= 0) {
            try {
                Bundle checks = new Bundle();
                checks.putInt("amount", checksYesterday);
                checks.putString("category", bucketCount(checksYesterday));
                analytics.logEvent("yesterday_checks", checks);
            } catch (Throwable e) {
                Logger2.logError(89269802342352L, "answers", e);
            }
            try {
                Bundle changes = new Bundle();
                changes.putInt("amount", changesYesterday);
                changes.putString("category", bucketCount(changesYesterday));
                analytics.logEvent("yesterday_changes", changes);
            } catch (Throwable e) {
                Logger2.logError(89269802342352L, "answers", e);
            }
            try {
                Bundle errors = new Bundle();
                errors.putInt("amount", errorsYesterday);
                errors.putString("category", bucketCount(errorsYesterday));
                analytics.logEvent("yesterday_errors", errors);
            } catch (Throwable e) {
                Logger2.logError(89269802342352L, "answers", e);
            }
        }
    }

    /**
     * Upper bounds are exclusive, so 99 yields "1 - 100" and 100 yields "100 - 500". Any negative
     * count also lands in "1 - 100" because it is below 100.
     */
    public static String bucketCount(int count) {
        if (count == 0) return "0";
        if (count < 100) return "1 - 100";
        if (count < 500) return "100 - 500";
        if (count < 1000) return "500 - 1,000";
        if (count < 5000) return "1,000 - 5,000";
        if (count < 10000) return "5,000 - 10,000";
        if (count < 50000) return "10,000 - 50,000";
        if (count < 100000) return "50,000 - 100,000";
        return "> 100,000";
    }

    public static void trackSession(Context context, AppSettings settings) {
        // Must run first, because logLocale and the c5 property both read installSource. When
        // applyProLimits is true, an extra action carrying the install digest is logged.
        loadInstallSource(context);

        logLocale();
        analytics.setUserProperty("c5", installSource);
        if (settings.applyProLimits()) {
            logAction(new StringDecoder("JSHJS8Nrwcu+S7lLsUtJ8vgwKg==").decode(), installSource);
        }
    }

    public static void loadInstallSource(Context context) {
        // Computed by SignatureDigest from the app's own package name.
        installSource = SignatureDigest.computeLookupDigest(context, context.getPackageName());
    }

    public static String formatTime(long target) {
        // Joins the Clock-formatted absolute time with an abbreviated relative span measured
        // against now, at one-second granularity, in parentheses.
        return Clock.format(target) + " (" + DateUtils.getRelativeTimeSpanString(target, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL) + ")";
    }

    // UTC time as a yyyyMMddHHmm number
    public static long toDateStamp(long timestamp) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("utc"));

        calendar.setTimeInMillis(timestamp);
        // Each field below the year gets two decimal digits, and Calendar's 0-based MONTH is
        // shifted by 1. For example, hour 14 contributes 1400 and minute 7 contributes 7, giving
        // ...1407.
        return calendar.get(Calendar.YEAR) * 100000000L
                + (calendar.get(Calendar.MONTH) + 1) * 1000000L
                + calendar.get(Calendar.DAY_OF_MONTH) * 10000L
                + calendar.get(Calendar.HOUR_OF_DAY) * 100L
                + calendar.get(Calendar.MINUTE);
    }

    /**
     * -1 means no keep-alive has been seen in this process. Being a static field, it starts at -1
     * again whenever the process restarts.
     */
    public static long lastKeepAliveTime = -1;

    public static int notificationTextId() {
        // Returns the export notification text id once analytics is set or ready, and 0 otherwise.
        return analytics != null || analyticsReady ? R.string.export_notification_text : 0;
    }

    /**
     * If setting the user property throws, the Logger2 copy is skipped. Any Exception from either
     * step is ignored.
     */
    public static void setProStatus(boolean pro) {
        try {
            analytics.setUserProperty("pro", String.valueOf(pro));
            Logger2.getInstance().putBoolean("pro", pro);
        } catch (Exception e) {
        }
    }

    /**
     * msg is used directly as the event name with no hyphen replacement. The int is stored under
     * frequency exactly as passed.
     */
    public static void logFrequencySetting(String msg, String measure, int mSec) {
        try {
            Bundle val = new Bundle();
            val.putInt("frequency", mSec);
            val.putString("setting", measure);
            analytics.logEvent(msg, val);
        } catch (Throwable e) {
            Logger2.logError(89269802342352L, "answers", e);
        }
    }

    public static void logWebViewFailures(int count) {
        logIntValue("wv-fails", count);
    }

}
