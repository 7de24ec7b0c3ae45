/*
 * Asks components that handle the REQUEST_QUERY action to answer a query for the named edit
 * activity. sendQueryRequest builds one intent and explicitly starts each matching service. It
 * then broadcasts the same intent to receivers, skipping packages whose service already started.
 * Because the single intent is mutated between sends, its component has to be reset before each
 * use.
 */
package me.weltevo.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.ArrayList;
import java.util.List;

public class QueryRequester {

    /**
     * Sends a query request for the given edit activity to services and broadcast receivers.
     */
    public static void sendQueryRequest(Context context, String activityClassName) {
        final Intent intent = new Intent("com.soldevo.locale.intent.action.REQUEST_QUERY");
        // Lets receivers run at foreground priority.
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.putExtra("com.soldevo.locale.intent.extra.ACTIVITY", activityClassName);
        TaskerSender.IntentHelper.prepareIntent(intent);

        List<String> packages = new ArrayList<String>();
        // If the service lookup throws, packages stays empty and the intent goes out as one
        // unfiltered broadcast.
        try {
            packages = startQueryServices(context, intent);
        } catch (Exception ex) {
        }
        broadcastToReceivers(context, intent, packages);
    }

    /**
     * With nothing to ignore, one implicit broadcast suffices; setComponent(null) is required
     * because startQueryServices left the last service's component on the intent. Otherwise each
     * resolved receiver outside the ignored packages gets its own explicit broadcast. Example: if
     * packages A and B both have receivers and only A's service started, only B's receiver gets
     * the intent.
     */
    public static void broadcastToReceivers(final Context ctx, final Intent i, List<String> ignore) {
        if (ignore.isEmpty()) {
            i.setComponent(null);
            ctx.sendBroadcast(i); //nothing to filter
            return;
        }

        final PackageManager pm = ctx.getPackageManager();
        // Resolution uses a fresh intent carrying only the action, so the extras and component set
        // on i do not affect which receivers are found.
        final List<ResolveInfo> broadcastTargets = pm.queryBroadcastReceivers(new Intent("com.soldevo.locale.intent.action.REQUEST_QUERY"), 0);
        for(final ResolveInfo target : broadcastTargets) {
            final ActivityInfo activityInfo = target.activityInfo;
            if (!ignore.contains(activityInfo.applicationInfo.packageName)) {
                i.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                ctx.sendBroadcast(i);
            }
        }
    }

    /**
     * Returns the packages whose service was started. A start that throws is swallowed and its
     * package is left out, so that package's receivers are still reached by the broadcast.
     */
    public static List<String> startQueryServices(final Context ctx, final Intent queryIntent) {
        final PackageManager pm = ctx.getPackageManager();
        final List<ResolveInfo> queryServices = pm.queryIntentServices(new Intent("com.soldevo.locale.intent.action.REQUEST_QUERY"), 0);

        final List<String> started = new ArrayList<String>();
        for (final ResolveInfo service : queryServices) {
            final ServiceInfo serviceInfo = service.serviceInfo;
            final ApplicationInfo applicationInfo = serviceInfo.applicationInfo;
            queryIntent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
            try {
                ctx.startService(queryIntent);
                started.add(applicationInfo.packageName);
            } catch (Throwable t) {
            }
        }

        return started;
    }
}
