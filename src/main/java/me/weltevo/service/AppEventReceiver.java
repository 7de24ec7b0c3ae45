package me.weltevo.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import me.weltevo.activity.MainApplication;

/**
 * Learns when the user dismisses a change notification: the version it showed counts as seen.
 */
public class AppEventReceiver extends BroadcastReceiver {

    public static PendingIntent buildCancelIntent(Context context, int jobId, long versionId) {
        Intent intent = new Intent(context, AppEventReceiver.class);
        intent.setAction("me.weltevo.CHANGE_DISMISSED");
        intent.putExtra("job", jobId);
        intent.putExtra("version", versionId);
        // One pending intent per job; the data keeps them apart.
        intent.setData(new Uri.Builder().scheme("data").appendQueryParameter("job", String.valueOf(jobId)).build());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, jobId, intent, flags);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int jobId = intent.getIntExtra("job", -1);
        long versionId = intent.getLongExtra("version", -1L);
        if (jobId == -1) {
            return;
        }
        MainApplication app = (MainApplication) context.getApplicationContext();
        app.getUnseenStore().acknowledge(jobId, versionId);
    }
}
