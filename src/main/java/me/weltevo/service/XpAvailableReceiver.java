package me.weltevo.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.support.AppSettings;
import app.util2.BrowserLauncher;

/**
 * Watches the companion packages me.weltevo.xp* being installed or removed (registered by
 * MainApplication) and asks them for the licence state. A link waiting for the companion is
 * opened by the next screen that resumes while the companion is not available.
 */
public class XpAvailableReceiver extends BroadcastReceiver {

    public static volatile String pendingXpLink;

    public static void sendRequest(Context context, String pkg) {
        Intent intent = new Intent(pkg + ".REQUEST");
        intent.setPackage(pkg);
        intent.putExtra("from", context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void handleLink(Activity activity, String link) {
        BrowserLauncher.viewUrl(activity, link);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String pkg = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && pkg != null) {
            sendRequest(context, pkg);
        } else {
            AppSettings.getInstance(context).getHelper().checkAndSendRequest(context);
        }
    }
}
