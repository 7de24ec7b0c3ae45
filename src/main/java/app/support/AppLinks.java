/*
 * Builds and starts intents for the app listed in XP_PACKAGES, this app's store page, system
 * settings screens, sharing and feedback mail. launchXp is the central path. When an xp package is
 * installed but pro is not unlocked, it first sends a request broadcast, and a later call may open
 * a troubleshooting page instead. Otherwise it tries a market URI and falls back to a web link
 * from xpLink. The static xpLaunchAttempted flag makes the first such installed-case call behave
 * differently from later ones. URLs come from AppConfig, with built-in defaults.
 */
package app.support;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.text.MessageFormat;

import app.net.RateLimiter;
import app.util.AppConfig;
import app.util.Logger2;
import app.util.StringUtils;

import me.weltevo.R;
import me.weltevo.activity.BrowserActivity;
import me.weltevo.activity.JobsActivity;
import me.weltevo.android.AndroidUtils;
import me.weltevo.service.XpAvailableReceiver;

/**
 * Just link-related things
 */
public class AppLinks {

    public static final boolean DEBUG = false;
    /**
     * Computed once at class load from the device model string.
     */
    public static final boolean isSubsystemForAndroid = Build.MODEL.contains("Subsystem for Android");

    /**
     * MessageFormat fills {0} of the configured or default pattern with medium. An empty
     * configured pattern disables the link and yields null, which both launchXp and openXpMarket
     * check.
     */
    public static String xpLink(String medium) {
        String fmt = AppConfig.getStringOrDefault("xp_url", "https://play.google.com/store/apps/details?id=me.weltevo.xp&referrer=utm_source%3Dwa%26utm_medium%3D{0}");
        return StringUtils.isEmpty(fmt) ? null : MessageFormat.format(fmt, medium);
    }

    public static File getExportDir(Context context) {
        // Only builds the File for the exports folder under the cache directory; it does not
        // create that directory.
        File exports = new File(context.getCacheDir(), "exports");
        return exports;
    }

    public static void launchXp(Context context, String src, boolean newTask) {
        boolean shown = false;
        // This detour applies only when pro is not unlocked and some xp package is installed.
        if (!AppSettings.getInstance(context).isProUnlocked() && isXpInstalled(context)) {
            SettingsSync.sendRequestBroadcast(context);
            // The first such call in the process only sends a request to the first xp package and
            // returns. Later calls go on to the trouble page if one is configured.
            if (!xpLaunchAttempted) {
                xpLaunchAttempted = true;
                XpAvailableReceiver.sendRequest(context, XP_PACKAGES[0]);
                return;
            }
            String trouble = AppConfig.getString("xp_trouble_url");
            // With no trouble URL configured, execution drops through to the market path below.
            if (!StringUtils.isEmpty(trouble)) {
                context.startActivity(BrowserActivity.newIntent(context, trouble));
                AnalyticsLogger.logSimpleEvent("xp_trouble");
                return;
            }
        }

        boolean launched = false;

        String xpUrl = AppConfig.getStringOrDefault("market_xp_url", "market://details?id=me.weltevo.xp&referrer=utm_source%3Dwa%26utm_medium%3D{0}");
        if (!StringUtils.isEmpty(xpUrl)) {
            // A value without "://" is treated as a message rather than a URI. It is shown as a
            // toast, replaced by a fixed text if it contains "activity", and the method returns
            // before logXpLink.
            if (xpUrl.contains("://")) {
                xpUrl = MessageFormat.format(xpUrl, src);
                Uri marketUri = Uri.parse(xpUrl);
                Intent market = new Intent(Intent.ACTION_VIEW, marketUri);
                if (newTask) market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(market);
                    launched = true;
                } catch (ActivityNotFoundException e) {
                    Logger2.logError(202102171951L, "xpmarket", e);
                }
            } else {
                String msg = xpUrl.contains("activity") ? "Not yet supported" : xpUrl;
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                AnalyticsLogger.logMessageShown(xpUrl);
                return;
            }
        }

        // The web link is tried only when starting the market intent failed or no market URL was
        // configured.
        if (!launched) {
            String uri = xpLink(src);
            if (uri != null) {
                try {
                    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    if (newTask) link.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(link);
                    shown = true;
                } catch (Exception e) {
                    Logger2.logError(8910623892L, "xplink", e);
                }
            }
        }

        // News is marked acknowledged only if some intent actually started. logXpLink runs even
        // when neither one did.
        if (launched || shown) Notifier.markXpNewsAcknowledged(context);
        AnalyticsLogger.logXpLink(src);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package. The loop checks every
     * entry and returns true if any one was found.
     */
    public static boolean isXpInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean success = false;
        for (String pkg: XP_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0);
                success = true;
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        return success;
    }

    public static void openXpMarket(Context context, String src) {
        AppSettings settings = AppSettings.getInstance(context);

        // Pro users with a non-null xp link go through launchXp without a new-task flag. Everyone
        // else gets this app's market page, and the store web URL is used when no activity handles
        // the market URI.
        if (settings.isProUnlocked() && AppLinks.xpLink(src) != null) {
            launchXp(context, src, false);
            return;
        }

        try {
            Uri marketLink = Uri.parse(AppConfig.getStringOrDefault("market_url", "market://details?id=me.weltevo"));
            Intent intent = new Intent(Intent.ACTION_VIEW, marketLink);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(AppLinks.viewStoreIntent());
        } catch (Exception e) {
            Logger2.logError(202102172037L, "play-url", e);
        }
    }

    public static void sendFeedbackEmail(Context context, String action, String trackerUrl, String intentTitle) {
        // Returns silently when the "button" limiter grants no permit, which drops rapid repeat
        // taps.
        if (!RateLimiter.get("button", 1, 3000L).tryAcquire()) return;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Web Alert " + intentTitle);
        StringBuilder sb = new StringBuilder();
        String version = "1.7.1-w";
        // The body lists version, device model, system version and the UsageTracker uid, plus the
        // tracker URL when given. The action parameter becomes the recipient list.
        sb.append("Dear developer,\r\n\r\nI am using Web Alert ").append(version).append(" on my ")
                .append(AndroidUtils.getDeviceModel()).append(" using ").append(AndroidUtils.getSystemVersion())
                .append(" and Crashlytics ID ").append(UsageTracker.getInstance(context).getUid());
        if (trackerUrl != null) {
            sb.append(" with ").append(trackerUrl);
        }
        sb.append(".\r\n\r\nI wanted to ask ...");
        emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        // The message/rfc822 type makes the chooser offer mail apps.
        emailIntent.setType("message/rfc822").putExtra(Intent.EXTRA_EMAIL, new String[]{action});
        try {
            context.startActivity(emailIntent);
        } catch (Exception e) {
            Toast.makeText(context, "No mail application found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * launchXp sends its request to index 0, so the first entry is the package that gets the
     * request.
     */
    public static final String[] XP_PACKAGES = {
            "me.weltevo.xp"
    };
    /**
     * Once set, it stays true until the process restarts, so only the first installed-case
     * launchXp call sends the request.
     */
    public static boolean xpLaunchAttempted = false;

    public static String getSupportEmail() {
        return AppConfig.getString("email");
    }

    public static String getWebsiteUrl() {
        return AppConfig.getString("website");
    }

    public static Intent notificationSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // The package name is fixed here, while appDetailsIntent reads it from the context.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, "me.weltevo");
        return intent;
    }

    public static Intent appDetailsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens the app-info screen through a package: URI built from the context's package name.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        return intent;
    }

    public static Intent channelSettingsIntent(String channelId) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, "me.weltevo");
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        return intent;
    }

    public static String getStoreUrl() {
        return AppConfig.getStringOrDefault("store_url", "https://play.google.com/store/apps/details?id=me.weltevo");
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public static PendingIntent jobsPendingIntent(Context context) {
        Intent intent = new Intent(context, JobsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass 0. Request code 0
        // with the same intent means every call refers to the same PendingIntent.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? PendingIntent.getActivity(context, 0, intent, 0)
                : PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public static Intent viewStoreIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreUrl()));
    }

    public static void shareApp(Context context) {
        try {
            final String appName = context.getString(R.string.app_name);
            final String appDesc = context.getString(R.string.app_share_description);
            final String appLink = AppLinks.getStoreUrl();

            /* Create the text message with a string */
            final String msg = appName + ": " + appDesc + "\n\n" + appLink + "\n";

            /* Create the Intent */
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            /*Set the MIME type*/
            shareIntent.setType("text/plain");

            /* Add the text to the extra of the intent */
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

            // The action is logged right after the chooser opens, so it records the chooser being
            // shown, not a completed share.
            context.startActivity(Intent.createChooser(shareIntent, "Recommend to"));
            AnalyticsLogger.logAction("recommended", "main");

        } catch (Exception e) {
            // Any Exception, including a missing chooser activity, is logged rather than thrown.
            Logger2.logError(2895324289L, "recommend", e);
        }
    }
}
